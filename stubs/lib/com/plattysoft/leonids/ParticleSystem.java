// Stand-in for the Leonids particle system library (com.plattysoft.leonids), which is not served:
// small, but the particles really move and fade.
package com.plattysoft.leonids;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Emits ImageViews of one drawable from a point of a parent view; each drifts in a random direction
 * at a random speed, takes its alpha from the modifiers and is removed when its time to live is over.
 */
public class ParticleSystem {
	private static final long FRAME_TIME = 33;

	private Activity activity;
	private int maxParticles;
	private int drawableId;
	private long timeToLive;
	private ViewGroup parent;
	private float speedMin, speedMax;
	private List<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();
	private List<Particle> particles = new ArrayList<Particle>();
	private Random random = new Random();
	private Handler handler = new Handler(Looper.getMainLooper());
	private int emitX, emitY;
	private long emitInterval;
	private long nextEmitTime;
	private boolean emitting;

	private Runnable frame = new Runnable() {
		@Override
		public void run() {
			update(SystemClock.uptimeMillis());
			if (emitting || !particles.isEmpty()) {
				handler.postDelayed(this, FRAME_TIME);
			}
		}
	};

	public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawableId = drawableRedId;
		this.timeToLive = timeToLive;
	}

	/** Sets the view the particles are added to. */
	public void setParentViewGroup(ViewGroup parent) {
		this.parent = parent;
	}

	/** Sets the speed range, in pixels per millisecond. */
	public void setSpeedRange(float speedMin, float speedMax) {
		this.speedMin = speedMin;
		this.speedMax = speedMax;
	}

	public void addModifier(ParticleModifier modifier) {
		modifiers.add(modifier);
	}

	/** Starts emitting at x, y of the parent. */
	public void emit(int x, int y, int particlesPerSecond) {
		emitX = x;
		emitY = y;
		emitInterval = 1000 / Math.max(1, particlesPerSecond);
		nextEmitTime = SystemClock.uptimeMillis();
		emitting = true;
		handler.removeCallbacks(frame);
		frame.run();
	}

	/** Stops emitting and removes the live particles. */
	public void cancel() {
		emitting = false;
		handler.removeCallbacks(frame);
		for (Particle particle : particles) {
			parent.removeView(particle.view);
		}
		particles.clear();
	}

	private void update(long now) {
		Iterator<Particle> iterator = particles.iterator();
		while (iterator.hasNext()) {
			Particle particle = iterator.next();
			long age = now - particle.startTime;
			if (age >= timeToLive) {
				parent.removeView(particle.view);
				iterator.remove();
			} else {
				move(particle, age);
			}
		}
		if (emitting) {
			while (now >= nextEmitTime && particles.size() < maxParticles) {
				emit(now);
				nextEmitTime += emitInterval;
			}
			if (now >= nextEmitTime) {
				nextEmitTime = now + emitInterval;
			}
		}
	}

	private void emit(long now) {
		Particle particle = new Particle();
		particle.view = new ImageView(activity);
		particle.view.setImageResource(drawableId);
		particle.view.measure(0, 0);
		particle.startX = emitX - particle.view.getMeasuredWidth() / 2f;
		particle.startY = emitY - particle.view.getMeasuredHeight() / 2f;
		double angle = random.nextDouble() * 2 * Math.PI;
		float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
		particle.speedX = (float) (Math.cos(angle) * speed);
		particle.speedY = (float) (Math.sin(angle) * speed);
		particle.startTime = now;
		parent.addView(particle.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		particles.add(particle);
		move(particle, 0);
	}

	private void move(Particle particle, long age) {
		for (ParticleModifier modifier : modifiers) {
			modifier.updateParticle(particle, age);
		}
		particle.view.setTranslationX(particle.startX + particle.speedX * age);
		particle.view.setTranslationY(particle.startY + particle.speedY * age);
		particle.view.setAlpha(particle.value / 255f);
	}
}
