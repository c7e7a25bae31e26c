/*
 * Runs an animated particle live wallpaper drawn with OpenGL ES 1.x. The engine keeps a singly
 * linked list of particles and fills it from three sources: a timed trickle, finger drags, and tap
 * or drop commands. Each frame it steps every particle under one shared gravity object, which
 * accelerometer and magnetometer readings steer. drawFrame runs on the main thread, reposts itself
 * every 40 ms while the wallpaper is visible, and calls requestRender. The nested renderer's
 * onDrawFrame then draws a background quad and walks the same list to draw each particle.
 * Settings, battery level and screen on/off broadcasts change spawning, sensors and the
 * background; because speed is scaled by surface size, settings are reread after every surface
 * change.
 */
package com.velritra.coligma;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.GLWallpaperService;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Coligma extends GLWallpaperService {
	
    /**
     * Name of the SharedPreferences file the engine reads its settings from and listens to for
     * changes.
     */
    public static final String SHARED_PREFS_NAME = "coligmasettings";
    public static final boolean isPlus = false;
    
    /**
     * One wallpaper instance: it owns the particle list, gravity model, sensor registrations and
     * broadcast receivers, and drives its renderer through requestRender.
     */
    class ColigmaEngine extends GLEngine implements OnSharedPreferenceChangeListener, SensorEventListener {
        
    	private ColigmaRenderer renderer;
        private final Handler mHandler = new Handler();
        private int width;
    	private int height;
    	/**
    	 * Screen scale factor, (width + height) / 1000, so a 1080x1920 surface gives 3.0; it
    	 * scales speed, touch gravity strength and particle size, and stays 1 until the first
    	 * surface change.
    	 */
    	private float sf = 1;
    	private long frameCount = 0;
    	private SharedPreferences mPrefs;
    	/**
    	 * amount, speed and psize come straight from settings, except that speed is already
    	 * multiplied by sf when it is read.
    	 */
    	private float amount = 1;
    	private float speed = 1;
    	private float psize = 1;
    	/**
    	 * Fractional count of particles owed to the continuous spawner; only the whole part is
    	 * spawned and the remainder carries to the next frame.
    	 */
    	private float gen_buffer = 0;
    	 
    	// New particles are prepended; the initial placeholder particle ends up at the tail
    	private ColigmaParticle particles = new ColigmaParticle(0,0,0,0,0,0,0,0,0);
    	/**
    	 * Shared force model: sensor callbacks write its ax/ay and mx/my, touches replace its
    	 * point 1, onSurfaceChanged sets its size, and every particle update reads it.
    	 */
    	private ColigmaGravity gravity = new ColigmaGravity(0, -.1f, 100, 100);
    	
        private SensorManager mSensorManager;
        /**
         * Posted by drawFrame to form the frame loop; it is removed when the wallpaper is hidden,
         * the screen turns off or the surface is destroyed.
         */
        private final Runnable mDrawColigma = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private boolean mVisible;
        /**
         * Battery level taken from the "level" extra, 0 until the first broadcast; spawn type 7
         * compares it with 33 and 67.
         */
        private int batLevel;
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                batLevel = intent.getIntExtra("level", 0);
            }
        };
        /**
         * Stops the frame loop and sensors without touching mVisible, so a screen-on broadcast can
         * restart them.
         */
        private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                	mHandler.removeCallbacks(mDrawColigma);
                	stopSensors();
                }
            }
        };
        /**
         * Reregisters sensors and draws a frame; drawFrame only reposts itself when mVisible is
         * true, so a hidden wallpaper draws one frame and stops.
         */
        private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                	setupSensors();
                	drawFrame();
                }
            }
        };

    	/**
    	 * sAcc and sMag record whether this engine is registered for each sensor, so register and
    	 * unregister calls are never doubled.
    	 */
    	boolean sAcc = false;
    	boolean sMag = false;
    	/**
    	 * fo and um hold the wanted sensor state from settings; setupSensors reconciles them with
    	 * sAcc and sMag.
    	 */
    	boolean fo = false;
    	boolean um = false;
        
    	/**
    	 * -1 turns continuous spawning off; any other value is passed to SpawnParticles as the
    	 * color case.
    	 */
    	private int always_type = -1;
    	/**
    	 * Where the continuous spawn appears: 0 at the screen center, 1 at one random point, 2 at
    	 * a random x on the row y = height.
    	 */
    	private int always_origin = 0;
    	/**
    	 * Strength of the touch attractor before scaling by sf; the setting "whirl" sets it to 500
    	 * and turns whirl on.
    	 */
    	private int tap_grav = 0;
    	private int tap_type = -1;
    	private boolean whirl = false;
        
        private Random ran = new Random();
    	
        
    	//-------------------------------------------------
        //Lifecycle
        //-------------------------------------------------
        
        ColigmaEngine(Context context) {
    		super();
            
            // The renderer must exist before onSharedPreferenceChanged runs, because that call
            // passes the background choice to it.
            renderer = new ColigmaRenderer(context);
            setRenderer(renderer);
            // With this mode, frames are drawn only when drawFrame calls requestRender, so the 40
            // ms handler loop sets the frame rate.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Loads the current settings at once with a null key; sf is still 1 here, so speed is
            // unscaled until onSurfaceChanged reads the settings again.
            onSharedPreferenceChanged(mPrefs, null);
            
            // onCreateEngine passes the service itself as context, so the unregisterReceiver calls
            // in onDestroy undo these. The battery broadcast is sticky, so batLevel is filled in
            // as soon as this receiver is registered.
            context.registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
            context.registerReceiver(mScreenOffReceiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));
            context.registerReceiver(mScreenOnReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_ON));
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
            double r;
        	switch (event.sensor.getType()) {
	        	case Sensor.TYPE_ACCELEROMETER:
	        		// Normalizes the reading to length 0.5 and points it opposite the sensed
	        		// vector, keeping only x and y. A phone held upright reads about (0, 9.8, 0),
	        		// giving ay = -0.5, a downward pull in the renderer's y-up coordinates.
	        		r = Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2]);
	        		gravity.ax = (float) (-event.values[0]/r*0.5);
	        		gravity.ay = (float) (-event.values[1]/r*0.5);
	        		break;
	        	case Sensor.TYPE_MAGNETIC_FIELD:
	        		// Same normalization as the accelerometer, written to the magnetic pair of the
	        		// gravity model.
	        		r = Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2]);
	        		gravity.mx = (float) (-event.values[0]/r*0.5);
	        		gravity.my = (float) (-event.values[1]/r*0.5);
	        		break;
	        	default:
	        		break;
	        }
        }

        /**
         * Required by SensorEventListener; accuracy changes are ignored.
         */
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	// Numeric settings are stored as strings and parsed here; a value that is not a number
        	// throws NumberFormatException out of this listener.
        	gravity.borders = Integer.valueOf(prefs.getString("set_borders", "1"));
        	amount = Float.valueOf(prefs.getString("set_amount", "1"));
        	// speed is scaled by sf when read, so it must be reread whenever sf changes, which
        	// onSurfaceChanged does.
        	speed = Float.valueOf(prefs.getString("set_speed", "1")) * sf;
        	psize = Float.valueOf(prefs.getString("set_size", "1"));
        	
        	fo = prefs.getBoolean("set_follow_orientation", true);
        	um = prefs.getBoolean("set_use_magnetometer", true);
        	// setupSensors also resets gravity to its defaults, so any setting change briefly
        	// resets orientation until the next sensor event arrives.
        	setupSensors();
        	
        	always_type = Integer.valueOf(prefs.getString("set_always_gen", "8"));
        	always_origin = Integer.valueOf(prefs.getString("set_always_origin", "0"));
        	// "whirl" gives a fixed strength of 500 in whirl mode; any other value is parsed as
        	// the strength, with whirl off, so "300" gives tap_grav 300.
        	if (prefs.getString("set_tap_grav", "whirl").equals("whirl")) {
        		tap_grav = 500;
        		whirl = true;
        	} else {
        		tap_grav = Integer.valueOf(prefs.getString("set_tap_grav", "whirl"));
        		whirl = false;
        	}
        	tap_type = Integer.valueOf(prefs.getString("set_tap_gen", "6"));
        	
        	// -1 hides the background, 0 uses the bundled image, 1 loads the image at bgpath; any
        	// other value leaves the renderer's background request unchanged.
        	switch (Integer.valueOf(prefs.getString("set_bgtype", "0"))){
        	case -1:
        		renderer.setBG("off");
        		break;
        	case 0:
        		renderer.setBG("none");
        		break;
        	case 1:
        		renderer.setBG(prefs.getString("bgpath", "none"));
        		break;
        	}
        }
        
        /**
         * Unregisters only what is registered and clears the flags, so a later setupSensors
         * registers again.
         */
        private void stopSensors() {
        	if (sAcc) {
        		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        		sAcc = false;
        	}
        	if (sMag) {
        		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        		sMag = false;
        	}
        }
        
        /**
         * Resets gravity to a fixed default direction, then registers or unregisters each sensor
         * so that it matches fo and um. With fo off, ax = 0 and ay = -0.3 stay in force because no
         * accelerometer events arrive.
         */
        private void setupSensors() {
        	// Set default orientation
        	gravity.ax = 0f;
        	gravity.ay = -0.3f;
        	gravity.mx = 0.3f;
        	gravity.my = 0f;
        	
        	// Setup sensors
        	if (sAcc && !fo) {
        		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        		sAcc = false;
        	} else if (!sAcc && fo) {
        		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        		sAcc = true;
        	}
        	if (sMag && !um) {
        		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        		sMag = false;
        	} else if (!sMag && um) {
        		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        		sMag = true;
        	}
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	// Only drag moves are handled; a plain down or up event leaves gravity and the
        	// particles alone.
        	switch(event.getAction()) {
        	case(MotionEvent.ACTION_MOVE):
        		// Removing point 1 before adding it again keeps a single touch attractor that
        		// follows the finger.
        		gravity.removePoint(1);
        		// Touch y counts down from the top, but GL y counts up from the bottom, so y is
        		// flipped: with height 1920, a touch at y = 0 maps to 1919.
        		gravity.addPoint(1, (int)event.getX(), height - (int)event.getY() - 1, tap_grav*sf, 2000, whirl);
        		// Every move event spawns 10 * amount particles at the finger, so a fast drag
        		// spawns many.
        		SpawnParticles(tap_type, (int)(10*amount), (int)event.getX(), height - (int)event.getY() - 1);
        		break;
        	}
            super.onTouchEvent(event);
        }
		
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
    	    // Taps and drops do the same as a drag step, using the coordinates carried by the
    	    // command.
    	    if (action.equals(WallpaperManager.COMMAND_TAP) || action.equals(WallpaperManager.COMMAND_DROP)) {
    		    gravity.removePoint(1);
				gravity.addPoint(1, x, height-y-1, tap_grav*sf, 2000, whirl);
				SpawnParticles(tap_type, (int)(10*amount), x, height-y-1);
		    }
		    // No result bundle is returned for any command.
		    return null;
	    }

    	@Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this, onTouchEvent would not receive drag events.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
        	// mVisible decides whether drawFrame reposts itself; becoming visible restarts the
        	// loop with a direct call.
        	mVisible = visible;
            if (visible) {
                drawFrame();
                setupSensors();
            } else {
            	mHandler.removeCallbacks(mDrawColigma);
            	stopSensors();
            }
        }
        
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;
            gravity.width = width;
            gravity.height = height;
            // Example: a 1080x1920 surface gives sf = 3000 / 1000 = 3.0.
            sf = (width + height) / 1000f;
            super.onSurfaceChanged(holder, format, width, height);
        	drawFrame();
        	// Rereads settings so that speed picks up the new sf, then makes sure sensor
        	// registration matches.
        	onSharedPreferenceChanged(mPrefs, null);
        	setupSensors(); 
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
        	super.onSurfaceCreated(holder);
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops any drawFrame call still in flight from reposting.
            mVisible = false;
        	mHandler.removeCallbacks(mDrawColigma);
        	stopSensors();
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
        	// A zero step means the launcher reports no pages, so the background is centered;
        	// otherwise xOffset, from 0 to 1, pans it in onDrawFrame.
        	if (xOffsetStep == 0.0) {
        		renderer.mOffset = 0.5f;
        	} else {
        		renderer.mOffset = xOffset;
        	}
        	
        	drawFrame();
        }
        
        @Override
        public void onDestroy() {
        	super.onDestroy();
        	stopSensors();
        	unregisterReceiver(mBatInfoReceiver);
        	unregisterReceiver(mScreenOffReceiver);
        	unregisterReceiver(mScreenOnReceiver);
        	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            renderer = null;
        }

        /**
         * Prepends in constant time, so the list always runs from newest to oldest.
         */
        void SpawnOne(float x, float y, float vx, float vy, int color, float size, int lt, float r, float m) {
            ColigmaParticle old = particles;
            particles = new ColigmaParticle(x, y, vx, vy, color, size, lt, r, m);
            particles.next = old;
        }

        /**
         * A negative x or y picks a random one, but the parameter is overwritten inside the loop,
         * so every particle of one call shares that single random point. Random picks need width
         * and height above 0, since nextInt(0) throws IllegalArgumentException.
         */
        void SpawnParticles(int color, int amount, int x, int y) {
            for (int i = 0; i < amount; i++) {
            	if (x<0) x = ran.nextInt(width);
            	if (y<0) y = ran.nextInt(height);
                // This local shadows the speed field: every particle starts at speed * 8 in a
                // uniform random direction. Size is (50..99) * sf * psize, lifetime 100..199, and
                // the last two arguments are a random 0..359 value and 0.
                float speed = this.speed * 8;
                float direction = ran.nextFloat() * 2 * (float)Math.PI;
                // A color value with no case runs the loop without spawning anything.
                switch (color) {
                case 0: // Rand
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		0, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 1: // Red
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		1, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 2: // Green
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		2, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 3: // Blue
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		3, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 4: // Yellow
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		4, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 5: // Purple
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		5, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                // Picks one of the fixed indices 0..5 at random for each particle.
                case 6: // Map random
                	SpawnOne(x, y,
                    		(speed*(float)Math.cos(direction)),
                    		(speed*(float)Math.sin(direction)),
                    		ran.nextInt(6), (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 7: // Battery
                	// Below 33 gives index 0, below 67 gives index 3, and anything higher gives
                	// index 1.
                	if (batLevel < 33)
                    	SpawnOne(x, y,
                        		(speed*(float)Math.cos(direction)),
                        		(speed*(float)Math.sin(direction)),
                        		0, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	else if (batLevel < 67)
                    	SpawnOne(x, y,
                        		(speed*(float)Math.cos(direction)),
                        		(speed*(float)Math.sin(direction)),
                        		3, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	else
                    	SpawnOne(x, y,
                        		(speed*(float)Math.cos(direction)),
                        		(speed*(float)Math.sin(direction)),
                        		1, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 0);
                	break;
                case 8: // Pos/neg
                	// Even odds between index 0 with last argument -1 and index 2 with last
                	// argument 1.
                	if (ran.nextBoolean())
                    	SpawnOne(x, y,
                        		(speed*(float)Math.cos(direction)),
                        		(speed*(float)Math.sin(direction)),
                        		0, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), -1);
                	else
                    	SpawnOne(x, y,
                        		(speed*(float)Math.cos(direction)),
                        		(speed*(float)Math.sin(direction)),
                        		2, (ran.nextInt(50)+50)*sf*psize, ran.nextInt(100)+100, ran.nextInt(360), 1);
                	break;
                }
            }
        }

        void drawFrame() {
        	// Captured before spawning, so particles prepended this frame sit ahead of p and are
        	// first updated on the next frame.
        	ColigmaParticle p = particles;
        	
        	// Spawn ALWAYS
            if (always_type >= 0) {
            	// Example: amount 1 and speed 3 add 0.6 each frame, giving 0.6, then 1.2 (one
            	// spawned, 0.2 kept), then 0.8, then 1.4. The check is strictly greater than 1, so
            	// a buffer of exactly 1.0 waits a frame.
            	gen_buffer += amount*speed/5;
            	if (gen_buffer > 1) {
            		switch(always_origin) {
            		case 0:
                		SpawnParticles(always_type, (int)gen_buffer, width/2, height/2);
                		break;
            		case 1:
                		SpawnParticles(always_type, (int)gen_buffer, -1, -1);
                		break;
            		case 2:
                		SpawnParticles(always_type, (int)gen_buffer, -1, height);
                		break;
                	}
                	// Keeps only the fractional part; this runs even when always_origin matches no
                	// case, so owed particles are dropped.
                	gen_buffer -= (int)gen_buffer;
            	}
            }
        	
            // For each particle
            while (p != null) {
                // Each node is updated before its dead successors are unlinked. Only p.next is
                // ever removed, so the head node is never removed by this loop.
                p.update(gravity, speed);
                // If next particle is dead, delete it
                while (p.next != null && p.next.t >= p.next.lt) {
                    p.next = p.next.next;
                }
                p = p.next;
            }
            frameCount++;
            
        	// Schedule next frame
        	requestRender();
            // Removing before posting keeps a single pending frame, even when visibility, offsets
            // and screen-on all call drawFrame directly; 40 ms caps the loop at about 25 frames
            // per second.
            mHandler.removeCallbacks(mDrawColigma);
            if (mVisible) {
                mHandler.postDelayed(mDrawColigma, 40);
            }
        }

    	//-------------------------------------------------
        //GL stuff
        //-------------------------------------------------

        
        class ColigmaRenderer implements GLWallpaperService.Renderer {
            /**
             * bgpath is a pending load request, where an empty string means nothing is pending;
             * currentbg is the path now in the texture, and an empty string forces a reload.
             */
            private String bgpath = null;
			private String currentbg = null;
					
			private Context context;
			/**
			 * Horizontal pan from 0 to 1, used when the background is wider than the screen.
			 */
			public float mOffset = 0.0f;
            
	        public ColigmaRenderer(Context context) {
	        	this.context = context;
	        }
	        
	        /**
	         * Only records the request; the upload happens on the GL thread in onDrawFrame or
	         * onSurfaceChanged, where a GL context is current.
	         */
	        public void setBG(String path) {
	        	bgpath = path;
	        }
	        
	        /**
	         * Size of the source image, used only for the aspect ratio in onDrawFrame; the texture
	         * itself is always 1024x1024.
	         */
	        private int bgw = 1024;
	        private int bgh = 1024;
	        private void loadBG(GL10 gl) {
	        	// The same path is already loaded, so the request is cleared without uploading
	        	// again.
	        	if (bgpath.equals(currentbg)) {
        			bgpath = "";
        			return;
        		}

	        	Log.d("bgimage","Loading " + bgpath);
	        	Bitmap bg = null;
	        	bgw = 1024;
	        	bgh = 1024;
        		// The bundled image is not measured, so bgw and bgh stay at 1024 and the quad is
        		// sized as a square.
        		if (bgpath.equals("none")) {
            		InputStream in = context.getResources().openRawResource(R.drawable.background);
            		try {
            			bg = BitmapFactory.decodeStream(in);
            	    } finally {
            			try {
            				in.close();
            			} catch (java.io.IOException e) {
            				//Ignore this
            			}
            		}
            	} else {
            		// Any other path is treated as a content URI, and a failed load falls back to
            		// the bundled image.
            		Uri imageUri = Uri.parse(bgpath);
            		try {
            			bg = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            		} catch (IOException | RuntimeException e) {
            			// Fallback
                		Log.d("bgimage","Using fallback");
            			InputStream in = context.getResources().openRawResource(R.drawable.background);
                		try {
                			bg = BitmapFactory.decodeStream(in);
                	    } finally {
                			try {
                				in.close();
                			} catch (java.io.IOException e1) {
                				//Ignore this
                			}
                		}
            		} finally {
            			// Runs after either branch: records the real size, then rescales to
            			// 1024x1024. For example, 1080x1920 is scaled by about 0.948 by 0.533, and
            			// bgw and bgh keep 1080 and 1920 so drawing restores the aspect ratio.
            			Matrix matrix = new Matrix();
        	        	bgw = bg.getWidth();
        	        	bgh = bg.getHeight();
        				matrix.postScale(1024f/bgw, 1024f/bgh);
            			Bitmap newImage = Bitmap.createBitmap(bg, 0, 0, bgw, bgh, matrix, true);
            			if (newImage != bg)
            				bg.recycle();
            			bg = newImage;
            		}
            	}
            
	        	// Texture slot 6 holds the background, so glGenTextures in onSurfaceChanged must
	        	// have run first.
	        	gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[6]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_LINEAR);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bg, 0);
	            bg.recycle();
	        	currentbg = bgpath;
	        	bgpath = "";
	        }
	        
	        
	        @Override
	        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	            // Do nothing.
	        }
	        
	        @Override
	        public void onSurfaceChanged(GL10 gl, int w, int h) {
	        	
	            // The orthographic projection from 0..w by 0..h makes one unit one pixel with y
	            // up, which matches the y flip the engine applies to touches.
	            gl.glViewport(0, 0, w, h);

	            /*
	             * Set our projection matrix. This doesn't have to be done
	             * each time we draw, but usually a new projection needs to
	             * be set when the viewport is resized.
	             */
	            gl.glMatrixMode(GL10.GL_PROJECTION);
	            gl.glLoadIdentity();
	            GLU.gluOrtho2D(gl, 0, w, 0, h);
	            
	            /*
	             * Set up other necessary rendering parameters.
	             */
	            gl.glDisable(GL10.GL_DEPTH_TEST);
	            gl.glDisable(GL10.GL_LIGHTING);
	            gl.glDisable(GL10.GL_DEPTH_BUFFER_BIT);
	            gl.glEnable(GL10.GL_CULL_FACE);
	            gl.glCullFace(GL10.GL_FRONT);

	            gl.glEnable(GL10.GL_TEXTURE_2D);
	            
	            gl.glMatrixMode(GL10.GL_MODELVIEW);
	            gl.glLoadIdentity();
	            gl.glShadeModel(GL10.GL_FLAT);
	            
	            // Clear screen to black
	            gl.glClearColor(0,0,0,1);

	            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	            
	            // Create VA buffer and put the full screen quadrilateral vertex data into it
	            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(3*3*2*4);
	            byteBuffer.order(ByteOrder.nativeOrder());
	            pVertices = byteBuffer.asFloatBuffer();
	            pVertices.put(rawP);
	            pVertices.rewind();
	            
	            // Create VA buffer and put the texture data into it
	            byteBuffer = ByteBuffer.allocateDirect(3*2*2*4);
	            byteBuffer.order(ByteOrder.nativeOrder());
	            pTexture = byteBuffer.asFloatBuffer();
	            pTexture.put(texture);
	            pTexture.rewind();
	            
	        	// Load particle textures
	            InputStream in = context.getResources().openRawResource(R.drawable.particle);
        		Bitmap bitmap = null;
        		try {
                	bitmap = BitmapFactory.decodeStream(in);
        	    } finally {    					
        			try {
        				in.close();
        			} catch (java.io.IOException e) {
        				//Ignore
        			}
        		}
        		
	            // Seven names: slot 0 is the particle bitmap as loaded, slots 1 to 5 are recolored
	            // copies, and slot 6 is the background. All are recreated on every surface change.
	            gl.glGenTextures(7, textures, 0);
	            
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	            Bitmap bitmap_map;
	            
	            // colormap builds each output channel from masked and shifted bits of the source
	            // pixel; each copy is recycled once uploaded, because the upload no longer needs
	            // it.
	            bitmap_map = colormap(bitmap, 0x000000FF,-16,0x00FF0000,8,0x0000FF00,8); // Red
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_map, 0);
	            bitmap_map.recycle();
	            
	            bitmap_map = colormap(bitmap, 0x0000FF00,-8,0x000000FF,-8,0x00FF0000,16); // Green
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[2]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_map, 0);
	            bitmap_map.recycle();
	            
	            bitmap_map = colormap(bitmap, 0x00FF0000,0,0x00FF0000,8,0x000000FF,0); // Blue
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[3]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_map, 0);
	            bitmap_map.recycle();

	            bitmap_map = colormap(bitmap, 0x000000FF,-16,0x00FF0000,8,0x00FF0000,16); // Yellow
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_map, 0);
	            bitmap_map.recycle();

	            bitmap_map = colormap(bitmap, 0x00FF0000,0,0x000000FF,-8,0x00FF0000,16); // Purple
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[5]);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,  GL10.GL_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,  GL10.GL_LINEAR);
	            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap_map, 0);
	            bitmap_map.recycle();
	            
	            bitmap.recycle();
	            
	            // Reload the current background, since the GL textures were recreated
	            if (currentbg != null) {
	            	bgpath = currentbg;
	            	currentbg = "";
	            }
	            loadBG(gl);
	            
	            // The array pointers are set once here, and later draw calls rely on them staying
	            // bound.
	            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, pVertices);
	            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pTexture);   
	            
	            // Enable blend
	            gl.glEnable(GL10.GL_BLEND);
	            // Additive blending, so overlapping particles brighten instead of covering each
	            // other.
	            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);	        	
			}
	        
	        /**
	         * Alpha is kept and each color channel is assembled from the masked, shifted source
	         * bits. For example, mask 0x000000FF with shift -16 moves the blue byte into the red
	         * position of an ARGB int.
	         */
	        private Bitmap colormap(Bitmap oldbmp, int rmask, int rshift, int gmask, int gshift, int bmask, int bshift) {
	        	Bitmap bmpRV = Bitmap.createBitmap(oldbmp.getWidth(), oldbmp.getHeight(), oldbmp.getConfig());
	        	
	        	
	        	for (int i=0; i < bmpRV.getWidth(); i++) {
	        		for (int j=0; j < bmpRV.getHeight(); j++) {
	        			int c = oldbmp.getPixel(i, j);
	        			
	        			int r = colormaskshift(c, rmask, rshift);
	        			int g = colormaskshift(c, gmask, gshift);
	        			int b = colormaskshift(c, bmask, bshift);
	        			bmpRV.setPixel(i,j,(c&0xFF000000)|r|g|b);
	        		}
	        	}
	        	
	        	return(bmpRV);
	        }
	
	        /**
	         * A positive shift moves bits right, and zero or a negative one moves them left by
	         * -shift, so shift 0 returns only the masked bits.
	         */
	        private int colormaskshift(int color, int mask, int shift){
	        	int result;
	        	if (shift > 0) {
	        		result = (color&mask) >> shift;
	        	} else {
	        		result = (color&mask) << -shift;
	        	}
	        	return(result);
	        }


			private FloatBuffer pVertices = null;
	        /**
	         * Two triangles covering the square from -1 to 1; glScalef with half the target size
	         * stretches it to the wanted width and height.
	         */
	        private final float[] rawP    = {	1f,1f,0f, 1f,-1f,0f, -1f,1f,0f,
	        									-1f,-1f,0f, -1f,1f,0f, 1f,-1f,0f};
	        private FloatBuffer pTexture = null;
	        /**
	         * v is 0 at the top of the quad, so the first bitmap row, which is the top of the
	         * image, shows at the top.
	         */
	        private float[] texture    = {	1f,0f, 1f,1f, 0f,0f,
	        									0f,1f, 0f,0f, 1f,1f};
	        private int[] textures = new int[7];
			
	        @Override
	        public void onDrawFrame(GL10 gl) {
	        	
	        	// Loads a pending background before drawing, on this GL thread.
	        	if (!bgpath.equals("")) {
	        		loadBG(gl);
	        	}
	        	
	        	ColigmaParticle p = particles;
	        	
	        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	        	
	    		if (!currentbg.equals("off")) {
	    			
	    			// Setup quad
	    			gl.glPushMatrix();
	    			// Blending is off so the background is drawn opaque, then turned back on for
	    			// the particles.
	    			gl.glDisable(GL10.GL_BLEND);
	    			
	    			// bgw*height/bgh is the image width scaled to the screen height. With
	    			// 1024x1024 on 1080x1920 this is 1920, wider than 1080, so the quad fits the
	    			// height and is shifted by 840 * (0.5 - mOffset): mOffset 0 shows the left
	    			// edge and 1 the right.
	    			if (bgw*height/bgh > width) {
	        			float wo = (bgw*height/bgh - width)*(0.5f - mOffset);
		        		gl.glTranslatef(width/2+wo, height/2, 0);
		        		gl.glScalef(bgw*height/bgh/2.0f, height/2.0f, 1.0f);
	        		} else {
	        			// The image is not wider than the screen, so it fits the width and is
	        			// centered.
	        			gl.glTranslatef(width/2, height/2, 0);
	        			gl.glScalef(width/2.0f, bgh*width/bgw/2.0f, 1.0f);
	        		}
	        		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[6]);  
	        		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
	        		
	        		gl.glEnable(GL10.GL_BLEND);
	        		gl.glPopMatrix();
	            }
	        	
	            // Draws from newest to oldest, reading the list that drawFrame changes on the main
	            // thread.
	            while (p != null) {
	                p.draw(gl, textures);
	                p = p.next;
	            }
	        }
	    }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each engine receives the service itself as its context.
        return new ColigmaEngine(this);
    }

}
