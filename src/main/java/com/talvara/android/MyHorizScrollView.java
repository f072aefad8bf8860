/*
 * A horizontal scroll view that notifies its listeners once per run of rightward scrolling. The
 * first step that moves right to a position past zero notifies every listener with the stored
 * position, further rightward steps stay silent, and any other step re-arms it. For example, 0 to
 * 10 notifies, 10 to 20 does not, 20 to 15 re-arms, and 15 to 25 notifies again.
 */
package com.talvara.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.HashSet;
import java.util.Set;

public class MyHorizScrollView extends HorizontalScrollView
{
    public interface OnScrollListener
    {
        public void onScroll(int position);
    }

    private Set<OnScrollListener> mListeners = new HashSet<OnScrollListener>();
    private boolean bSwiped=false;
    private int position;

    public MyHorizScrollView(Context context, AttributeSet attrs, int defStyle)
    {
    	
        super(context, attrs, defStyle);
        bSwiped=false;
    }
    public MyHorizScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        bSwiped=false;
    }
    public MyHorizScrollView(Context context)
    {
        super(context);
        bSwiped=false;
    }

    /**
     * Each call overwrites the single stored position, so all listeners receive the value from the
     * last call; adding the same listener twice keeps one entry.
     */
    public void addOnScrollListener(OnScrollListener listener, int in_position)
    {
        mListeners.add(listener);
        this.position = in_position;
    }

    public void removeOnScrollListener(OnScrollListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    { 	
        if (l > oldl && l > 0)
        {
        	if(!bSwiped)
        	{
        		bSwiped=true;
        		
        		for (OnScrollListener listener : mListeners)
        		{
        			listener.onScroll(position);
        		}
        	}
        }
        else
        {
        	bSwiped=false;
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
