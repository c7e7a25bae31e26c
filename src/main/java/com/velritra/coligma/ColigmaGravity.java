/*
 * Adds forces to one particle per step: attractor points held in a singly linked list, an optional
 * bounce or wrap at the screen edges, a uniform acceleration, and a second acceleration scaled by
 * the particle's m. The outer methods handle the list head themselves because the node methods
 * only examine nodes after the one they are called on.
 */
package com.velritra.coligma;

public class ColigmaGravity {
	public final int BORDER_NONE = 0;
	public final int BORDER_BOUNCE = 1;
	public final int BORDER_WRAP = 2;
	/**
	 * Holds one of the three BORDER values; any other value matches no case, so particles stay
	 * unbounded as with BORDER_NONE.
	 */
	public int borders = BORDER_NONE;
	
	public int width;
	public int height;
	
	public float ax;
	public float ay;
	
	/**
	 * Zero until a caller sets it; apply scales it by each particle's m and by speed.
	 */
	public float mx;
	public float my;
	
	private ColigmaGravityPoint pList = null;
	public boolean whirl = false;
	
	ColigmaGravity(float ax, float ay, int width, int height) {
		this.ax = ax;
		this.ay = ay;
		this.mx = 0.0f;
		this.my = 0.0f;
		
		this.width = width;
		this.height = height;
	}

    public void addPoint(int id, int x, int y, float mass, int lt, boolean whirl) {
    	if (pList == null) {
    		pList = new ColigmaGravityPoint(id, x, y, mass, lt, whirl);
    	} else {
    		pList.add(id, x, y, mass, lt, whirl);
    	}
    }

    public void removePoint(int id) {
    	if (pList != null) {
            pList.remove(id);
            // The node call only unlinks matches after the head, so a matching head is dropped
            // here, after the rest of the list is already cleared of that id.
            if (pList.id == id)
            	pList = pList.next;
    	}
    }

    public void updatePoint(int id, float mass) {
        if (pList.id == id) {
            pList.mass = mass;
        } else {
        	pList.update(id, mass);
        }
    }
    
    public void apply(ColigmaParticle p, float speed) {
    	if (pList != null) {
    		pList.apply(p);
    	}
    	// Borders test the position one step ahead using the velocity the points just changed;
    	// bounce flips that velocity component, wrap shifts the position by one full width or
    	// height.
    	switch (borders) {
    	case BORDER_BOUNCE:
    		if (p.x + p.vx >= this.width || p.x + p.vx < 0) {
    			p.vx = -p.vx;
    		}
    		if (p.y + p.vy >= this.height || p.y + p.vy < 0) {
    			p.vy = -p.vy;
    		}
    		break;
    	case BORDER_NONE:
    		break;
    	case BORDER_WRAP:
    		if (p.x + p.vx >= this.width) {
    			p.x -= this.width;
    		} else if (p.x + p.vx < 0) {
    			p.x += this.width;
    		}
    		if (p.y + p.vy >= this.height) {
    			p.y -= this.height;
    		} else if (p.y + p.vy < 0) {
    			p.y += this.height;
    		}
    		break;
    	}
    	p.vx += ax * speed;
    	p.vy += ay * speed;

    	p.vx += p.m * mx * speed;
    	p.vy += p.m * my * speed;
    }
    
    /**
     * Each node is an attractor whose pull ramps up over its life lt; a node with lt of zero or
     * less never expires, and an expired node stays linked until add reuses it.
     */
    private class ColigmaGravityPoint {
        ColigmaGravityPoint next = null;
        int id;
        int x, y;
        float mass;
        int t, lt;
        boolean whirl;

        ColigmaGravityPoint(int id, int x, int y, float mass, int lt, boolean whirl) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.mass = mass;
            this.t = 0;
            this.lt = lt;
            this.whirl = whirl;
        }

        private void apply(ColigmaParticle p) {
            // t advances on every call, so a node ages once per particle it is applied to.
            t++;
            if (lt > 0 && t >= lt) {
                if (next != null) {
                    next.apply(p);
                }
                return;
            }
            float dx = x - p.x;
            float dy = y - p.y;
            // r is the squared distance, so dx / r gives a pull falling off as one over the
            // distance: mass 100, dx 10, dy 0 gives r 100 and vx up by 10, or by 5 when t is half
            // of lt.
            float r = dx * dx + dy * dy;
            if (r > 0) {
            	if (lt > 0) {
            		p.vx += mass * dx / r * t / lt;
            		p.vy += mass * dy / r * t / lt;
            		// Whirl adds a push along (dy, -dx), perpendicular to the pull and 1.1 times
            		// as strong, turning particles around the point.
            		if (whirl) {
            			p.vx += (mass * dy * 1.1f) / r * t / lt;
                        p.vy -= (mass * dx * 1.1f) / r * t / lt;
            		}
            	} else {
            		p.vx += mass * dx / r;
            		p.vy += mass * dy / r;
            		if (whirl) {
            			p.vx += (mass * dy * 1.1f) / r;
            			p.vy -= (mass * dx * 1.1f) / r;
            		}
            	}
            }
            if (next != null) {
                next.apply(p);
            }
        }

        private void add(int id, int x, int y, float mass, int lt, boolean whirl) {
        	// An expired node is overwritten in place, so a new point fills the first dead slot
        	// before the list grows at its tail.
        	if (this.lt > 0 && t >= this.lt) {
            	this.id = id;
        		this.x = x;
        		this.y = y;
        		this.mass = mass;
        		this.t = 0;
        		this.lt = lt;
                this.whirl = whirl;
                return;
        	}
            if (next != null) {
                next.add(id, x, y, mass, lt, whirl);
            } else {
                next = new ColigmaGravityPoint(id, x, y, mass, lt, whirl);
            }
        }
        
        private void remove(int id) {
        	// A loop rather than an if, so runs of adjacent matching nodes are all unlinked.
        	while (next != null && next.id == id) {
        		next = next.next;
        	}
        	if (next != null) {
        		next.remove(id);
        	}
        }
        
        private void update(int id, float mass) {
        	if (next != null) {
        		if (next.id == id) {
        			next.mass = mass;
        		} else {
        			next.update(id, mass);
        		}
        	}
        }
    }
}
