/*
 * Shows an elapsed-seconds counter that can be shown, which restarts it, and hidden. While the
 * fragment is resumed, a low-priority background thread loops. It posts a text refresh to the UI
 * thread on each pass while running is set, and only waits while it is not.
 */
package com.misator.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valravio.library.util.Utils;
import com.misator.ict.android.R;

public class TimerFragment extends Fragment
{
  boolean running;
  protected TextView timerText;
  private View rootView;
  long startTime;
  protected Runnable updateTask = new Runnable()
  {
    public void run()
    {
      // Seconds to one decimal: 1234 ms elapsed gives 1.234, shown as 1.2.
      timerText.setText(String.format("%.1f", (float)(System.currentTimeMillis() - startTime) / 1000.0F));
    }
  };
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_timer, container, false);
    ButterKnife.inject(this, rootView);
    // Starts hidden and stopped until show is called.
    hide();
    return rootView;
  }
  
  public void onResume()
  {
    super.onResume();
    // Refreshes the elapsed time while running, polls more slowly while idle
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        // The loop ends once the fragment leaves the resumed state; each onResume starts a new
        // thread.
        while (isResumed())
        {
          double interval;
          if (running)
          {
            interval = 0.1D;
            if (getActivity() != null) {
              // setText must run on the UI thread, so the update is posted there; it is skipped
              // when detached.
              getActivity().runOnUiThread(updateTask);
            }
          }
          else
          {
            interval = 0.3D;
          }
          try
          {
            Utils.sleep(interval);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }, "TimerFragment");
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }
  
  protected void startTimer()
  {
    running = true;
    startTime = System.currentTimeMillis();
    // Shows 0.0 at once, before the thread's first refresh.
    timerText.setText(String.format("%.1f", 0.0F));
  }
  
  /**
   * Every call restarts the count from zero, even if it was already running.
   */
  public void show()
  {
    startTimer();
    if (rootView != null) {
      // hide() uses View.INVISIBLE, which keeps the layout space.
      rootView.setVisibility(View.VISIBLE);
    }
  }
  
  public void hide()
  {
    // Stopping only halts refreshes; the text keeps its last value until the next start.
    running = false;
    if (rootView != null) {
      rootView.setVisibility(View.INVISIBLE);
    }
  }
}
