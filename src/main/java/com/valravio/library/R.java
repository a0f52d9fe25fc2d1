package com.valravio.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class string {
        public static final int api_response_400_bad_request = 2131165206;
        public static final int api_response_401_unauthorized_login = 2131165207;
        public static final int api_response_404_not_found = 2131165208;
        public static final int api_response_500_system_error = 2131165209;
        public static final int internet_problem_try_again = 2131165282;
    }
    public static final class styleable {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = new int[]{2130771977, 2130771978, 2130771979};
    }
}
