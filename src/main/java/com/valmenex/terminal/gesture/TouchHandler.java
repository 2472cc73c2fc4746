package com.valmenex.terminal.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import com.valmenex.terminal.view.SelectionListener;

public class TouchHandler implements View.OnTouchListener, com.valmenex.terminal.session.TerminalSession.ScrollController {
    private static final long[] DELAYS = { 2000, 1000, 500, 200, 65 };
    private long tickInterval;
    private CountDownTimer pressTimer;
    private float currentX;
    private float currentY;
    private float downX;
    private float downY;
    private boolean canFireSwipe;
    private boolean isSwiping;
    private boolean isTap;
    private boolean swipeTriggered;
    private boolean enabled;
    private boolean tapsEnabled;
    private boolean gestureEnabled;

    private PointF prevFinger1 = new PointF();
    private PointF prevFinger2 = new PointF();
    private PointF currFinger1 = new PointF();
    private PointF currFinger2 = new PointF();
    private Handler handler = new Handler();
    private int frameDelay = 10; // Ms for showing the flings
	private float pinchDistance = 1;
	private boolean zoomed = false;
    private float scrollAccumulator = 0;

    private float density;
    private float scrollQuantifier;
    private int scrollOffset;
    private float lastScrollDelta = 0;

	private TerminalInputListener navigator;
	private SelectionListener inputListener;
	private Context context;

    private SwipeDirection swipeDirection;

    public TouchHandler(TerminalInputListener navigator, Context context, SelectionListener inputListener, float density, float scrollQuantifier) {
    	this.navigator = navigator;
		this.inputListener = inputListener;
        this.density = density;
        this.scrollQuantifier = scrollQuantifier;

		this.context = context;
		initialize();
	}

	private void initialize() {
		tickInterval = 500;
		canFireSwipe = true;
		isSwiping = false;
		isTap = true;
		tapsEnabled = true;
		setEnabled(true);

		scroller = new Scroller(context.getApplicationContext());
	}


	private float fingerDistance(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return  (float) Math.sqrt(x * x + y * y);
	}


	private boolean multiTouch;
	public boolean onTouch(View v, MotionEvent event) {
		if(!isEnabled()) {
			if(gestureEnabled){
				return onGestureTouch(event);
			}else{
				return false;
			}
		}

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                if (pressTimer != null) {
                    pressTimer.cancel();
                    pressTimer = null;
                }
            	prevFinger1.x = event.getX(0);
                prevFinger1.y = event.getY(0);
                prevFinger2.x = event.getX(1);
                prevFinger2.y = event.getY(1);
                multiTouch = true;
                isTap = false;
            }


			try{
				pinchDistance = fingerDistance(event);
			}catch(Exception e){
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
			if (pinchDistance > 30f) {
				zoomMode = ZoomMode.ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			zoomMode = ZoomMode.NONE;
			zoomed = false;
			break;

		case MotionEvent.ACTION_DOWN:
			isTap = true;
			currentX = event.getX();
			currentY = event.getY();

			pressTimer = new CountDownTimer(1000000, tickInterval) {
				public void onTick(long millisUntilFinished) {
					if(isSwiping) {
						if(swipeDirection == SwipeDirection.BottomToTop) navigator.onArrowUp();
						if(swipeDirection == SwipeDirection.TopToBottom) navigator.onArrowDown();
						if(swipeDirection == SwipeDirection.LeftToRight) navigator.onArrowRight();
						if(swipeDirection == SwipeDirection.RightToLeft) navigator.onArrowLeft();
					}
				}

				public void onFinish() {
				}
			}.start();

			swipeTriggered = false;
			return false;

		case MotionEvent.ACTION_MOVE:
			if(event.getPointerCount() == 2) {
				currFinger1.x = event.getX(0);
				currFinger1.y = event.getY(0);
				currFinger2.x = event.getX(1);
				currFinger2.y = event.getY(1);
                if (!zoomed) {

                    float x1Diff = prevFinger1.x - currFinger1.x;
                    float x2Diff = prevFinger2.x - currFinger2.x;
                    float y1Diff = prevFinger1.y - currFinger1.y;
                    float y2Diff = prevFinger2.y - currFinger2.y;



                    if (Math.abs(y1Diff) > 75 * density && Math.abs(y2Diff) > 75 * density) {
                        if (y1Diff > 0 && y2Diff > 0) {
                            navigator.onPageUp();//Page Up.
                            prevFinger1.set(currFinger1);
                            prevFinger2.set(currFinger2);
                            if (inputListener != null)
							inputListener.onGestureKeyPressed("Page Up");
                            return true;
                        } else if (y1Diff < 0 && y2Diff < 0) {

                            navigator.onPageDown();//Page Down.
                            prevFinger1.set(currFinger1);
                            prevFinger2.set(currFinger2);
							if (inputListener != null)
							inputListener.onGestureKeyPressed("Page Down");
                            return true;
                        }
                    } else if (Math.abs(x1Diff) > 75 * density && Math.abs(x2Diff) > 75 * density) {
                        if (x1Diff > 0 && x2Diff > 0) {
                            // Go to HOME.
                            navigator.onHome();//Home.
                            prevFinger1.set(currFinger1);
                            prevFinger2.set(currFinger2);
							if (inputListener != null)
							inputListener.onGestureKeyPressed("Home");

                            return true;
                        } else if (x1Diff < 0 && x2Diff < 0) {
                            // Go to END.
                            navigator.onEnd();//End
                            prevFinger1.set(currFinger1);
                            prevFinger2.set(currFinger2);
							if (inputListener != null)
							inputListener.onGestureKeyPressed("End");
                            return true;
                        }
                    }

                }

                if(zoomMode == ZoomMode.ZOOM)
					if(handlePinch(event)) return true;
            }

			if(multiTouch) {
				return true;
			}
			
			downX = event.getX();
			downY = event.getY();
			
			if (!swipeTriggered) {
				float tapDiff = 10;
				
				if (Math.abs(downX - currentX) < tapDiff && 
					Math.abs(downY - currentY) < tapDiff) {
					isTap = true;
				} else {
					isTap = false;
				}
			}

			float swipeMinDistance = 75;
			float xDiff = currentX - downX;
			float yDiff = currentY - downY;

			if (Math.abs(xDiff) > swipeMinDistance) {
				isSwiping = true;

				if (xDiff < 0) {
					if (canFireSwipe) {
						navigator.onArrowRight();
						if (inputListener != null)
						inputListener.onGestureKeyPressed("Right");
					}
					canFireSwipe = false;
					swipeDirection = SwipeDirection.LeftToRight;
					swipeTriggered = true;
					return true;
				} else if (xDiff > 0) {
					if (canFireSwipe) {
						navigator.onArrowLeft();
						if (inputListener != null)
						inputListener.onGestureKeyPressed("Left");
					}
					canFireSwipe = false;
					swipeDirection = SwipeDirection.RightToLeft;
					swipeTriggered = true;
					return true;
				}
			}
			
			if (Math.abs(yDiff) > swipeMinDistance) {
				isSwiping = true;

				if (yDiff < 0) {
					if (canFireSwipe) {
						navigator.onArrowDown();
						if (inputListener != null)
						inputListener.onGestureKeyPressed("Down");
					}
					canFireSwipe = false;
					swipeDirection = SwipeDirection.TopToBottom;
					swipeTriggered = true;
					return true;
				} else if (yDiff > 0) {
					if (canFireSwipe) {
						navigator.onArrowUp();
						if (inputListener != null)
						inputListener.onGestureKeyPressed("Up");
					}
					canFireSwipe = false;
					swipeDirection = SwipeDirection.BottomToTop;
					swipeTriggered = true;
					return true;
				}
			}


            v.performClick();
            break;

		case MotionEvent.ACTION_UP:
			isTap = false;

			if(pressTimer != null) {
				pressTimer.cancel();
				pressTimer = null;
			}

			canFireSwipe = true;
			isSwiping = false;

			if (multiTouch) {
				multiTouch = false;
				return true;
			}
			if (swipeTriggered)
			    return true;
			else
				return false;
		}


		return true;
	}

	public boolean isTapGesture() {
		return isTap && tapsEnabled;
	}
	
	public void setSpeed(int speed) {
		if (speed >= 0 && speed <= 4) {
			tickInterval = DELAYS[speed];
		} else {
			tickInterval = 500;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setGestureEnabled(boolean enabled) {
		this.gestureEnabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}


    /* START-GESTURES HANDLING */
    private Scroller scroller;
    private int flingLastY = 0;
    private Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                float diff = scroller.getCurrY() - flingLastY;
                int offset = consumeScroll(diff);
                if (offset == 0) {
                    handler.postDelayed(this, frameDelay);
                    return;
                }

                navigator.onScrollEvent(- offset, true);

                flingLastY = scroller.getCurrY();
                handler.postDelayed(this, frameDelay);
            }
        }
    };

    private int flingX = 0;
    private int flingY = 0;

    private void cancelFling() {
        handler.removeCallbacks(flingRunnable);
    }

    @Override
    public void stopScrolling() {
        cancelFling();
    }

    public void setInputListener(SelectionListener inputListener) {
        this.inputListener = inputListener;
    }

    private int consumeScroll(float scrollY) {
        resetScrollOnDirectionChange(scrollY);
        float offsetY = (scrollAccumulator + scrollY) / scrollQuantifier;
        scrollAccumulator += scrollY;

        if (Math.abs(offsetY) <= 0.9f) {
            return 0;
        } else if (0.9f < Math.abs(offsetY) && Math.abs(offsetY) < 1.1f) {
            float tmp = offsetY;
            scrollAccumulator -= tmp * scrollQuantifier;

            return (int) (1 * Math.signum(offsetY));
        }

        float tmp = offsetY;
        scrollAccumulator -= tmp * scrollQuantifier;

        return Math.round(offsetY);
    }

    private void resetScrollOnDirectionChange(float scroll) {
        if (scroll > 0 && lastScrollDelta < 0) {
            scrollAccumulator = 0;
        } else if (scroll < 0 && lastScrollDelta > 0) {
            scrollAccumulator = 0;
        }

        lastScrollDelta = scroll;
    }
	
	private class ScrollFlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollOffset = consumeScroll(distanceY);
            navigator.onScrollEvent(scrollOffset, true);
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            handler.removeCallbacks(flingRunnable);
            handler.postDelayed(flingRunnable, 10);
            flingLastY = 0;
            scroller.fling(flingX, flingY, (int) velocityX, (int) velocityY, Integer.MIN_VALUE,
                    Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            return false;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            isSwiping = false;
            cancelFling();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isSwiping = true;
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
	}
	private GestureDetector gestureDetector;
	private ZoomMode zoomMode;
	private boolean onGestureTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				timber.log.Timber.v("Action Pointer Down");
				if (event.getPointerCount() == 2) {
					timber.log.Timber.v("Action Pointer Down 2 finger");
					try{
						pinchDistance = fingerDistance(event) * density;
					}catch(Exception e){
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					}
					if (pinchDistance > 30f) {
						zoomMode = ZoomMode.ZOOM;
						zoomed = false;
						timber.log.Timber.d("onTouch()...mode=ZOOM");
					}
					return false;
				} else {
					timber.log.Timber.v("Action Pointer Down 1 finger");
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (zoomMode == ZoomMode.ZOOM) {
					handlePinch(event);
					return true;
				}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			timber.log.Timber.v("Action Pointer Up");
			zoomMode = ZoomMode.NONE;
			zoomed = false;
			break;
	}

		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(context.getApplicationContext(),  new ScrollFlingListener());
		}

		// invoke generic detector to handle scrolling and flinging
		gestureDetector.onTouchEvent(event);

		return false;
	}

	private boolean handlePinch(MotionEvent event) {
		if(event.getPointerCount() == 2) {
			float newPinchDistance =  fingerDistance(event);
			if(Math.abs(newPinchDistance - pinchDistance) > 10) {
				float scale = newPinchDistance / pinchDistance;
				if (scale > 1.3 || scale < 0.7 || zoomed) {
					zoomed = true;
					navigator.onPinchScale(scale);
					pinchDistance = newPinchDistance;
				}
				return true;
			}
		}
		return false;
	}
	
	public void setTapsEnabled(boolean enabled) {
		tapsEnabled = enabled;
	}
}
