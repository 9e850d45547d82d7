package com.pelmerio.bricks3dengine.widget;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks a scroll offset along one axis from touch points, samples the drag velocity on a timer
 * while a move is active, and then decays that velocity in autoScroll.
 */
public class Scroller {
	protected boolean started = false;
	protected float offset = 0;
	protected float lastPoint;
	private float lastOffset = 0;
	private float velocity = 0;
	private long oldTime;

	// Settings
	private float minOffset = 0;
	private float maxOffset = Float.MAX_VALUE;
	private short maxVelocity = 5000;
	private short unit = 1000;
	private float damping = .99f;
	private char direction = 'X';  // X or Y

	private Timer timer;

	public Scroller() {

	}

	public Scroller(char direction) {
		setDirection(direction);
	}

	/**
	 * Get the maximum velocity value in position per second. Default is 5000.
	 * @return The maximum velocity value.
	 */
	public short getMaxVelocity() {
		return maxVelocity;
	}

	/**
	 * Set the maximum velocity value in position per second. Default is 5000.
	 * @param value - The maximum velocity value.
	 */
	public void setMaxVelocity(int value) {
		// The value is narrowed to short, so anything above 32767 wraps around.
		maxVelocity = (short)value;
	}

	/**
	 * Get the unit of position variation. Default is 1000.
	 * @return The unit of position variation.
	 */
	public short getUnit() {
		return unit;
	}

	/**
	 * Set the unit of position variation. Default is 1000.
	 * @param value The unit of position variation.
	 */
	public void setUnit(int value) {
		unit = (short)value;
	}

	/**
	 * Get the lowest possible offset of position.
	 * @return The lowest possible offset of position.
	 */
	public float getMinOffset() {
		return minOffset;
	}

	/**
	 * Set the lowest possible offset of position.
	 * @param value The lowest possible offset of position.
	 */
	public void setMinOffset(float value) {
		minOffset = value;
	}

	/**
	 * Get the highest possible offset of position.
	 * @return The highest possible offset of position.
	 */
	public float getMaxOffset() {
		return maxOffset;
	}

	/**
	 * Set the highest possible offset of position.
	 * @param value The highest possible offset of position.
	 */
	public void setMaxOffset(float value) {
		maxOffset = value;
	}

	/**
	 * Get the current offset of position.
	 * @return The current offset.
	 */
	public float getOffset() {
		return offset;
	}

	/**
	 * Set the new offset of position.
	 * @param value The new offset of position.
	 */
	public void setOffset(float value) {
		offset = Mathf.clamp(value, minOffset, maxOffset);
	}

	/**
	 * Get the current velocity in position per second.
	 * @return The current velocity.
	 */
	public float getVelocity() {
		return velocity;
	}

	/**
	 * Get the damping factor. Default is 0.99.
	 * @return The damping factor.
	 */
	public float getDamping() {
		return damping;
	}

	/**
	 * Set the damping factor. Default is 0.99.
	 * @param value The damping factor.
	 */
	public void setDamping(float value) {
		damping = value;
	}

	/**
	 * Get the direction. This can assume the value of 'X' or 'Y'.
	 * @return The direction.
	 */
	public char getDirection() {
		return direction;
	}

	/**
	 * Set the direction. This can assume the value of 'X' or 'Y'.
	 * @param value The direction.
	 */
	public void setDirection(char value) {
		direction = Character.toUpperCase(value);
	}

	/**
	 * Begin the scroll action at a specific point.
	 * 
	 * @param x - The X coordinate of the point.
	 * @param y - The Y coordinate of the point.
	 */
	public void beginMove(float x, float y) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		velocity = 0;
		// For any direction other than 'X' or 'Y', both points read as 0, so no movement is
		// tracked.
		lastPoint = direction == 'X' ? x : direction == 'Y' ? y : 0;
		lastOffset = offset;

		oldTime = SystemClock.elapsedRealtime();

		timer = new Timer();
		// Samples start at once and repeat every 33 ms on the Timer's own thread, not the
		// caller's.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run(){
				computeVelocity();
			}
		}, 0, 33);

		started = true;
	}

	/**
	 * Update the scroll action to a new point.
	 * 
	 * @param x - The X coordinate of the point.
	 * @param y - The Y coordinate of the point.
	 * @return True if the scroll action was updated otherwise false.
	 */
	public boolean move(float x, float y) {
		if (started) {
			float currentPoint = direction == 'X' ? x : direction == 'Y' ? y : 0;
			// The delta is last minus current, so moving toward smaller coordinates increases the
			// offset.
			float offset = lastPoint - currentPoint;

			// lastPoint is not advanced for tiny deltas, so small moves add up until they pass the
			// threshold.
			if (!Mathf.isAlmostZero(offset, 2)) {
				lastPoint = currentPoint;
				setOffset(this.offset + offset);
				return true;
			}
		}
		return false;
	}

	/**
	 * End the scroll action. Necessary to ensure scroll velocity calculation.
	 * 
	 * @return True if it is be possible to perform an automatic scrolling otherwise false.
	 */
	public boolean endMove() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// The final sample must run before started is cleared, because computeVelocity returns
		// early once it is false. oldTime is then reset so the first autoScroll frame measures
		// from the release.
		computeVelocity();
		oldTime = SystemClock.elapsedRealtime();

		started = false;

		return isCanAutoScroll();
	}

	/**
	 * Scroll automatically, if possible. The value of the position offset is updated
	 * using the damping effect.
	 * @return True if an automatic scrolling is performed otherwise false.
	 */
	public synchronized boolean autoScroll() {
		if (started || !isCanAutoScroll()) return false;

		long currentTime = SystemClock.elapsedRealtime();
		float deltaTime = (currentTime - oldTime) * .001f;  // ms -> s
		oldTime = currentTime;

		// Damping is the fraction of velocity lost per second: 0.99 leaves 0.01^dt. At 33 ms that
		// factor is about 0.86.
		float damping = (float)Math.pow(1 - this.damping, deltaTime);
		velocity *= damping;

		setOffset(offset + velocity * deltaTime);

		return true;
	}

	private void computeVelocity() {
		if (!started) return;

		long currentTime = SystemClock.elapsedRealtime();
		long delayTime = currentTime - oldTime;
		oldTime = currentTime;

		float offset = this.offset - lastOffset;
		lastOffset = this.offset;

		// Velocity smoothing
        float currentVelocity = unit * offset * (1 / (float)(delayTime + 1));
        // New samples weigh 80% and the previous velocity 20%.
        velocity = 0.8f * currentVelocity + velocity * 0.2f;
        velocity = Mathf.clamp(velocity, -maxVelocity, maxVelocity);
	}

	private boolean isCanAutoScroll() {
		return Math.abs(velocity) >= 10;
	}
}
