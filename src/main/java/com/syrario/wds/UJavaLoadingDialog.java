/*
 * Shows a full-screen loading overlay with an image and a percentage text that climbs toward a
 * target. Show builds and resets the overlay, and setTargetProgress and Hide move the target and
 * the speed. A Timer started by startProgressThread posts a message every 50 ms to mHandler, which
 * advances mCurrentProgress. Once the count reaches 100 after Hide, the handler cancels the timer
 * and hides the views. Show must run before the handler can reach that hide step, since the step
 * uses mLayout and mDialogLayout.
 */
package com.syrario.wds;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

class UJavaLoadingDialog
{
	Activity mActivity = null;
	FrameLayout mLayout = null;
	RelativeLayout mDialogLayout = null;
	TextView mTextView = null;
	
	/**
	 * Percentage shown so far; only the handler raises it, and never above mTargetProgress.
	 */
	int mCurrentProgress = 0;
	int mTargetProgress = 100;
	long mLastUpdateTime = 0;
	/**
	 * Multiplies the handler's base rate of 12.5 percent per second.
	 */
	float mSpeedFactor = 1.0f;
	/**
	 * Set by Hide; the overlay comes down only when this is true and progress has reached 100.
	 */
	boolean mToHide = false;
	
	Timer mTimer = null;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object; Timer ticks reach the views through it.
	 */
	public Handler mHandler = new Handler() 
	{  
        @Override
		public void handleMessage(Message msg) 
        {  
        	if (msg.what == 100) 
        	{  
        		if (mTargetProgress > mCurrentProgress)
        		{
	        		long curTime = System.currentTimeMillis();
	        		// At speed 1, a 50 ms tick gives 0.625, so nothing changes yet; after about
	        		// 100 ms the value is 1.25 and the count advances by one. mLastUpdateTime
	        		// stays put while dstep is at most 1, so elapsed time accumulates.
	        		float dstep = (curTime - mLastUpdateTime) / 1000.0f * 12.5f * mSpeedFactor;
	        		if (dstep > 1)
	        		{
	        			int temp = mCurrentProgress;
	        			temp += (int)dstep;
	        			if (temp > mTargetProgress) temp = mTargetProgress;
	        			if (temp != mCurrentProgress)
	        			{
	        				setMessage(Integer.toString(temp)+"%");
	        				mCurrentProgress = temp;
	        				mLastUpdateTime = curTime;
	        			} 
	        		}
        		}
        		
        		// Reaching 100 closes the overlay only after Hide; a non-zero type runs to 100 but
        		// stays on screen until Hide is called.
        		if (mCurrentProgress == 100 && mToHide)
        		{
        			if (mTimer != null)
        			{
	        			mTimer.cancel();
	        			mTimer = null;
        			}
        			mDialogLayout.setVisibility(View.INVISIBLE);
        			mLayout.setVisibility(View.INVISIBLE);
        			mLayout.setBackgroundResource(0);
        		}
              }         
        	super.handleMessage(msg); 
        }  
  	};  		
	
	
	public UJavaLoadingDialog(Activity context)
	{
		mActivity = context;
	}
	
	
	public void Show(int type)
	{
		Log.d("UJavaLoadingDialog","UJavaLoadingDialog Show");
		// The frame is added to the activity once and reused by later Show calls.
		if (mLayout == null){
			//add a FrameLayout on top of the activity content
			ViewGroup.LayoutParams framelayout_params =
			    new ViewGroup.LayoutParams(
			        ViewGroup.LayoutParams.FILL_PARENT,
			        ViewGroup.LayoutParams.FILL_PARENT);
			mLayout = new FrameLayout(mActivity);
			mActivity.addContentView(mLayout, framelayout_params);
		}
		mLayout.setVisibility(View.VISIBLE);
		
		if (type == 0)
		{
			int width = mActivity.getResources().getDisplayMetrics().widthPixels;
			int height = mActivity.getResources().getDisplayMetrics().heightPixels;
			float aspect = (float)width / height;
			String imageName;
			// Picks the image set whose aspect ratio is nearer the screen's; for example,
			// 1920x1080 gives 1.78, which matches 16:9.
			if (Math.abs(aspect - 16.0f / 9.0f) < Math.abs(aspect - 4.0f / 3.0f)) {
				imageName = "loading"; // 16:9
			}else{
				imageName = "loading4x3"; // 4:3
			}
			//随机选一张载入图
			int ImageId = 0; //载入图编号
			int ImageRM = (int)(Math.random()*100); //随机数
			int ImageSeed = 0;
			// ImageRM is 0 to 99 and ImageSeed steps by 16 (integer 100/6), so ImageId is the last
			// i with ImageRM above 0, 16, 32, 48, 64 or 80; for example, 50 gives 3, 0 gives 0,
			// and 81 to 99 give 5.
			for(int i=0; i<6; i++){ //载入图数量
				if(ImageRM > ImageSeed){
					ImageId = i;
				}
				ImageSeed += 100/6;
			}
			imageName = imageName+ "_" + ImageId;
				
			mLayout.setBackgroundDrawable(mActivity.getResources().getDrawable(RUtil.getInstance().getDrawable(imageName)));
		}else{
			mLayout.setBackgroundDrawable(mActivity.getResources().getDrawable(RUtil.getInstance().getDrawable("game_logo")));
		} 
		// Built once; the text view is looked up only here, so setMessage does nothing before the
		// first Show.
		if (mDialogLayout == null){
			mDialogLayout = new RelativeLayout(mActivity);
			// The progress text lives in mDialogLayout, which is shown and hidden on its own.
			RelativeLayout.inflate(mActivity,RUtil.getInstance().getLayout("loading"), mDialogLayout);
			mLayout.addView(mDialogLayout);
			mDialogLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mDialogLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			mDialogLayout.setVisibility(View.INVISIBLE);
			
			mTextView = mLayout.findViewById(RUtil.getInstance().getID("tv_text"));
		}
		
		if (type == 0)
		{
			mDialogLayout.setVisibility(View.VISIBLE);
		}
		else
		{	
			mDialogLayout.setVisibility(View.INVISIBLE);		
		}
		
		// Type 0 starts with target 0 and waits for setTargetProgress. Any other type runs
		// straight to 100 behind a hidden dialog.
		mCurrentProgress = 0;
		mTargetProgress = 0;
		mSpeedFactor = 1.0f;
		if (type != 0)
			mTargetProgress = 100;
		
		mToHide = false;
	}

	public void Hide()
	{
		Log.d("UJavaLoadingDialog","UJavaLoadingDialog Hide");
		// Does not hide directly: it sends the target to 100 at four times the speed, about 50
		// percent per second, and the handler hides the views when the count gets there.
		mTargetProgress = 100;
		mSpeedFactor = 4.0f;
		mToHide = true;
	}
	
	public void setMessage(String message)
	{	
        if(mTextView != null){
        	mTextView.setText(message);
        }
	}
	                             
	public void setTargetProgress(int progress)
	{
		mTargetProgress = progress;
		// Speeds up only when the target is more than 20 ahead; for example, target 80 from 20
		// gives dstep 40 and speed factor 3.
		float dstep = (float)mTargetProgress - mCurrentProgress - 20.0f;
		if (dstep < 0)dstep = 0;
		mSpeedFactor = 1.0f + dstep / 20.0f;
	}                                                            
	
	public void startProgressThread()
	{
		// Resets the timestamp so the first tick does not count idle time from before the start.
		mLastUpdateTime = System.currentTimeMillis();
		mTimer = new Timer();  
	    // The timer thread touches no views; after a 50 ms delay it sends message 100 to mHandler
	    // every 50 ms.
	    mTimer.schedule(new TimerTask() {  
	      @Override  
	      public void run() {  
	        Message message = new Message();  
	        message.what = 100;  
	        //timer内部相当与一个线程,它和handler之间的通信是靠message机制  
	        //在timer中调用handler的方法,handler就会执行下来方法  
	        mHandler.sendMessage(message); 
	      }  
	    }, 50, 50);  	
	}
	
}
