/*
 * Gives no-op bodies for the swipe callbacks (start open, start close, hand release, position
 * update, opened, closed), so a listener can subclass it and override only the stages it needs.
 */
package com.wellebex.scanninggmu.candeleterefresh;

/**
 * 删除动画执行各阶段的空实现，对不需要的阶段可以不重写对应的方法
 */
public class SwipeOnListener implements SwipeOnListenerI {

	@Override
	public void onStartOpen(SwipeBaseItem swipeBaseItem) {

	}

	@Override
	public void onStartClose(SwipeBaseItem swipeBaseItem) {

	}

	/**
	 * The release velocities are ignored here; a subclass that needs them must override this.
	 */
	@Override
	public void onHandRelease(SwipeBaseItem swipeBaseItem, float xVelocity,
			float yVelocity) {

	}

	@Override
	public void onUpdate(SwipeBaseItem swipeBaseItem, int position, int total) {

	}

	@Override
	public void onOpen(SwipeBaseItem swipeBaseItem) {

	}

	@Override
	public void onClose(SwipeBaseItem swipeBaseItem) {

	}

}
