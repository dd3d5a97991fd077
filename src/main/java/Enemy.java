/**
 * Runs one enemy sprite per frame: update counts its timers down, clamps them at zero, then calls
 * updateAi before the base Layer update. Kinds 13 and 8 take their own path through wander,
 * stepTowardTarget, absorbDamage and onEventSpecial. Kinds 7, 9 and 11 fire projectiles, pick
 * targets near the player in chooseMove, or flee. Positions are fixed-point with 12 fraction bits,
 * and a step covers speed*frameTime>>10, so speeds are distance per 1024 time units. Collisions
 * arrive as event 101 and end in takeDamage, which bumpCooldown rate-limits; getPercent loads
 * per-kind stats once the base reports 100.
 */
public class Enemy extends Layer {
	/**
	 * Time left before a host may charge again; only hosts tick it down in update, and charge sets
	 * it to 3000.
	 */
	protected int dashCooldown;
	/**
	 * -1 means no countdown; otherwise update lowers it for hosts and sets flag 0x1 once it
	 * reaches zero.
	 */
	protected int resetTimer;
	/**
	 * Set by fireProjectile for kind 11 and cleared by event 201 while frame 3 shows; while true,
	 * chooseMove shows frame 3.
	 */
	boolean fleeing;
	
	int maxHealth;
	int health;
	int attackPower;
	
	/**
	 * Time passed this frame, stored by update before updateAi so both move methods can scale
	 * their step by it.
	 */
	int frameTime;
	int attackCooldownMax, attackCooldown;
	int recoverCooldownMax, recoverCooldown;
	int idleTimeMax, idleTimer;
	/**
	 * 0 means fire whenever ready and always move; any other value means move only after idleTimer
	 * runs out while cooling down. getPercent sets -1 for kinds 7 and 9 and 0 for kind 11.
	 */
	int behavior;//attack characteristics
	int speed;
	
	/**
	 * The point the move methods step toward; when it equals the current position, the target
	 * counts as reached and a new one is picked.
	 */
	int targetX, targetY;
	/**
	 * After any hit, further hits are ignored until update brings this back to zero.
	 */
	int bumpCooldown;
	/**
	 * While true, the step range uses a fixed speed of 125 units instead of speed; update clears
	 * it when dashTimer drops below zero.
	 */
	boolean dashing;
	int dashTimer;
	
	/**
	 * Manhattan distance in fixed point. Within 45 units, and with no cooldown running, the target
	 * becomes 45 units horizontally on the side away from the tank, at speed 80, and a 3000
	 * cooldown starts. Example: tank.x > x gives xDiff -45, so the target is x-(45<<12). Returns
	 * whether a charge started.
	 */
	boolean charge(Tank tank){
		int dist = Math.abs(tank.x-x) + Math.abs(tank.y-y);
		if(dist < (45<<12) && dashCooldown == 0){
			int xDiff = tank.x > x ? -45 : 45;
			dashCooldown = 3000;
			speed = 80<<12;
			setTarget(x+(xDiff<<12), y);
			return true;
		}
		return false;
	}
	
	public void wander(){
		if(!dashing){
			GameLevel pLevel = (GameLevel)parent;
			// The wingman is only tested when the player does not trigger a charge.
			if(!charge(pLevel.player) && !charge(pLevel.wingman)){
				int xDiff=0;
				if(dashCooldown == 0){
					int dstX, dstY;
					if(targetX == x && targetY == y){
						// Masking the sign bit keeps % 30 in 0..29, and minus 15 gives -15..14
						// units. Shift binds looser than minus, so the whole difference is shifted
						// to fixed point.
						dstX = x+((SWGGApp.instance.random.nextInt()&0x7fffffff)%30-15<<12);
						dstY = y+((SWGGApp.instance.random.nextInt()&0x7fffffff)%30-15<<12);
					}
					else{
						dstX = targetX;
						dstY = targetY;
					}
					speed = 15<<12;
					setTarget(dstX, dstY);
				}
				else if(targetX == x && targetY == y){
					switch((SWGGApp.instance.random.nextInt()&0x7fffffff)%2){
					case 0:
						xDiff = -45;
						break;
					case 1:
						xDiff = 45;
						break;
					}
					speed = 80<<12;
					setTarget(x+(xDiff<<12), y);
				}
			}
		}
		// Runs even while dashing; for hosts chooseMove goes straight to stepTowardTarget.
		chooseMove();
	}
	
	Enemy(int resource, int palette, int kind){
		super(resource, palette);
		// The kind is kept in reserved, which every later method switches on; kinds other than 7,
		// 9 and 11 leave attackPower at 0.
		this.reserved = kind;
		
		maxHealth = 100;
		health = 100;
		
		switch(this.reserved){
		case 7:
			attackPower = 50;
			break;
		case 9:
			attackPower = 20;
			break;
		case 11:
			attackPower = 25;
			break;
		}
		
		state = 2;
		//kinds 13 and 8 are hosts
		if(kind == 13 || kind == 8){
			health = 1;
			maxHealth = 1;
			attackPower = -10;
			// Negating -10 gives +10 when settings are not loaded.
			if(!SWGGApp.instance.settingsLoaded){
				attackPower = -attackPower;
			}
			dashCooldown = 0;
			resetTimer = -1;
			state = 16;
		}
	}
	
	void setTarget(int x, int y){
		targetX = x;
		targetY = y;
	}

	void resetIdleTimer(){
		// Random 0..4999 time units.
		idleTimer = (SWGGApp.instance.random.nextInt()&0x7fffffff)%5000;
	}
	
	void fireProjectile(){
		GameLevel pLevel = (GameLevel)parent;
		
		// A running attack or recover cooldown blocks every kind, including the kind 11 flee.
		if(attackCooldown != 0 || recoverCooldown != 0){
			return;
		}
		
		switch(reserved){
		default:
			break;
		//both of these are homing
		case 7:
		case 9:
			int diffX,diffY;
			diffX = pLevel.player.x - x;
			diffY = pLevel.player.y - y;
			if(diffY > 0){
				// Cone test: 3*dx²/dy² <= 1 keeps |dx| within about 0.58*dy, roughly 30 degrees
				// from straight down. Example: dy 30, dx 10 units give 3*100/900, about 0.33, so
				// it fires; dx 20 gives about 1.33 and the shot is skipped.
				int sq = SWGGApp.mulFixed(diffY, diffY);
				//only aim at a player inside a cone below the enemy
				if(sq != 0 && 3*SWGGApp.divFixed(SWGGApp.mulFixed(diffX, diffX), sq) <= (1<<12)){
					// 65 units per 1024 time units.
					final int MAX_FLIGHT_SPEED = 65<<12;
					// diffX/(diffY/MAX_FLIGHT_SPEED) is diffX*MAX_FLIGHT_SPEED/diffY, so the horizontal
					// speed keeps the shot on the line to the player while it falls at MAX_FLIGHT_SPEED.
					int aimX = SWGGApp.divFixed(diffX,SWGGApp.divFixed(diffY, MAX_FLIGHT_SPEED));
					// Integer.MIN_VALUE is bit 0x80000000, the flag the Projectile constructor
					// sets on non-effect shots. A null result falls through to the 750 retry delay
					// below.
					Projectile p = (Projectile)GameLevel.takeSpriteWithFlag(parent, Integer.MIN_VALUE);
					if(p != null){
						p.resetState();
						
						// Spawns at the horizontal centre of the enemy's bottom edge.
						p.setPosition(left + (width>>1), bottom, p.depth);
						if(reserved == 7){
							// 7<<16 equals 112<<12, so a kind 7 shot dies after 112 units of
							// travel; the -1<<12 given to kind 9 turns the travel limit off.
							p.homingRange = 7<<16;
							p.bounceCount = 2;
							p.damage = 10;
						}
						else{
							p.homingRange = -1<<12;
							p.bounceCount = 2;
							p.damage = 5;
						}
						p.spare = 0x9;
						p.launch(aimX, MAX_FLIGHT_SPEED);
						// A shot restarts all three timers from their maximums.
						attackCooldown = attackCooldownMax;
						idleTimer = idleTimeMax;
						recoverCooldown = recoverCooldownMax;
						return;
					}
				}
			}
			//can't aim
			attackCooldown = 750;
			recoverCooldown = recoverCooldownMax;
			break;
		case 11:
			//flee instead
			fleeing = true;
			attackCooldown = attackCooldownMax;
			idleTimer = idleTimeMax;
			recoverCooldown = recoverCooldownMax;
		}
	}
	
	/**
	 * Host step: moves x at most range toward targetX and never changes y. Only a step that enters
	 * a new tile cell is checked against collision flags and terrain; a blocked step keeps x and
	 * clears parts of the target so a new one gets picked.
	 */
	private void stepTowardTarget(){
		int range;
		int _y = this.y;
		if(dashing){
			// Example: frameTime 16 and speed 15<<12 give 16*61440>>10 = 960, about 0.23 units.
			range = (frameTime*(125<<12))>>10;
		}
		else
			range = (frameTime*speed)>>10;
		
		int px;
		if(targetX < this.x - range){
			px = this.x-range;
		}
		else if(targetX > this.x + range){
			px = this.x+range;
		}
		else
			px = targetX;
		// A step off the parent's width keeps the current x.
		if(px < 0 || px >= parent.width){
			px = this.x;
		}
		
		// Shifting by 12+cellShift turns a fixed-point coordinate into its tile cell index.
		if((x>>12+TileLayer.cellShift) != (px>>12+TileLayer.cellShift) 
				|| ((this.y>>12+TileLayer.cellShift) != (_y>>12+TileLayer.cellShift))){
			GameLevel pLevel = (GameLevel)parent;
			//terrain 133, 160 and 135 blocks movement
			int terrain = pLevel.getTerrain(px, _y);
			if(pLevel.getCollisionFlags(px, _y) != 0 || terrain == 133 ||
					terrain == 160 || terrain == 135){
				int yTerrain = pLevel.getTerrain(px, this.y);
				int xTerrain = pLevel.getTerrain(this.x, _y);
				if(pLevel.getCollisionFlags(px, this.y) == 0 &&
						yTerrain != 133 && yTerrain != 160 && yTerrain != 135){
					targetY = this.y;
				}
				else if(pLevel.getCollisionFlags(this.x, _y) == 0 &&
						xTerrain != 133 && xTerrain != 160 && xTerrain != 135){
					px = this.x;
					targetX = this.x;
				}
				else{
					px = this.x;
					targetX = this.x;
					targetY = this.y;
				}
			}
		}
		
		// absorbDamage sets frame 2 when health runs out, so a dead host neither turns nor moves;
		// otherwise frame 0 faces right or standing still and frame 1 faces left.
		if(frameIndex != 2){
			int dir=0;
			if(px > x){
				dir = 0;
			}
			else
				dir = 1;
			
			if(x == px)
				dir = 0;
			if(dir != frameIndex){
				setFrame(dir);
			}
			setPosition(px, this.y, depth);
		}
	}
	
	/**
	 * Non-host move: unless dashing, kinds 7, 9 and 11 first choose a target, then step at most
	 * range on each axis, stay inside the parent, and slide along blocked cells.
	 */
	void chooseMove(){	
		if(this.reserved == 13 || this.reserved == 8){
			stepTowardTarget();
			return;
		}
			
		int _x, _y;
		GameLevel pLevel = (GameLevel)parent;
		//non-aggro, wandering behaviour
		if(!dashing){
			int dstX, dstY, diffX, diffY, sq2;
			switch(reserved){
			case 7:
				dstX = pLevel.player.x;
				dstY = pLevel.player.y;
				diffX = dstX - targetX;
				diffY = dstY - targetY;
				sq2 = SWGGApp.mulFixed(diffY, diffY);
				// The same cone test as fireProjectile, measured from the current target to the
				// player. Outside it the enemy keeps its target or, once there, wanders -10..9
				// units from itself. Inside it, or when sq2 is 0, it heads to the player's x plus
				// -25..24 units.
				if(sq2 > 0 && 3*SWGGApp.divFixed(SWGGApp.mulFixed(diffX, diffX), sq2)>(1<<12)){
					if(targetX == this.x && targetY == this.y){
						dstX = x+((SWGGApp.instance.random.nextInt()&0x7fffffff)%20-10<<12);
						//unused draw
						SWGGApp.instance.random.nextInt();
					}
					else
						dstX = targetX;
				}
				else{
					dstX = dstX+((SWGGApp.instance.random.nextInt()&0x7fffffff)%50-25<<12);
					//unused draw
					SWGGApp.instance.random.nextInt();
				}
				// Kind 7 only ever targets its own row.
				setTarget(dstX, this.y);
				break;
			case 9:
				dstX = pLevel.player.x;
				// dstY is the enemy's own row, so diffY measures how far targetY sits from that
				// row.
				dstY = this.y;
				diffX = dstX - targetX;
				diffY = dstY - targetY;
				sq2 = SWGGApp.mulFixed(diffY, diffY);
				if(sq2 > 0 && 3*SWGGApp.divFixed(SWGGApp.mulFixed(diffX, diffX), sq2)>(1<<12)){
					if(targetX == this.x && targetY == this.y){
						dstX = x+((SWGGApp.instance.random.nextInt()&0x7fffffff)%20-10<<12);
						//unused draw
						SWGGApp.instance.random.nextInt();
					}
					else
						dstX = targetX;
				}
				else{
					dstX = dstX+((SWGGApp.instance.random.nextInt()&0x7fffffff)%50-25<<12);
					//unused draw
					SWGGApp.instance.random.nextInt();
				}
				setTarget(dstX, this.y);
				break;
			case 11:
				dstX = pLevel.player.x;
				dstY = this.y;
				diffX = dstX - targetX;
				diffY = dstY - targetY;
				sq2 = SWGGApp.mulFixed(diffY, diffY);
				if(sq2 > 0 && 3*SWGGApp.divFixed(SWGGApp.mulFixed(diffX, diffX), sq2)>(1<<12)){
					if(targetX == this.x && targetY == this.y){
						dstX = x+((SWGGApp.instance.random.nextInt()&0x7fffffff)%20-10<<12);
						//unused draw
						SWGGApp.instance.random.nextInt();
					}
					else{
						// Unlike kinds 7 and 9, a kept target keeps its y as well.
						dstX = targetX;
						dstY = targetY;
					}
				}
				else{
					dstX = dstX+((SWGGApp.instance.random.nextInt()&0x7fffffff)%50-25<<12);
					//unused draw
					SWGGApp.instance.random.nextInt();
				}
				setTarget(dstX, dstY);
				break;
			}
		}
		
		int range;
		if(dashing)
			range = (frameTime*(125<<12))>>10;
		else{
			range = (frameTime*speed)>>10;
		}
		if(targetX < this.x - range)
			_x = this.x-range;
		else if(targetX > this.x + range)
			_x = this.x+range;
		else
			_x = targetX;
		// Both axes are clamped here, unlike the host step, which only moves x.
		if(this.targetY < this.y - range)
			_y = this.y-range;
		else if(this.targetY > this.y + range)
			_y = this.y+range;
		else
			_y = this.targetY;
		
		if(_x < 0 || _x >= parent.width){
			_x = this.x;
		}
		if(_y < 0 || _y >= parent.height){
			_y = this.y;
		}
		// When the diagonal step into a new cell is blocked, it first tries x alone, then y alone,
		// else stays. Clearing the target to the current position makes the next call pick a new
		// target.
		if(((this.x>>12+TileLayer.cellShift) != (_x>>12+TileLayer.cellShift)) 
			|| ((((this.y)>>12+TileLayer.cellShift) != ((_y)>>12+TileLayer.cellShift)))){
			//terrain 133, 160 and 135 blocks movement
			int terrain = pLevel.getTerrain(_x, _y);
			if(pLevel.getCollisionFlags(_x, _y) != 0 || terrain == 133 ||
					terrain == 160 || terrain == 135){
				int yTerrain = pLevel.getTerrain(_x, this.y);
				int xTerrain = pLevel.getTerrain(this.x, _y);
				if(pLevel.getCollisionFlags(_x, this.y) == 0 &&
						yTerrain != 133 && yTerrain != 160 && yTerrain != 135){
					_y = this.y;
					targetY = this.y;
				}
				else if(pLevel.getCollisionFlags(this.x, _y) == 0 &&
						xTerrain != 133 && xTerrain != 160 && xTerrain != 135){
					_x = this.x;
					targetX = this.x;
				}
				else{
					_x = this.x;
					_y = this.y;
					targetX = this.x;
					targetY = this.y;
				}
			}
		}
		
		int dir = 0;
		
		switch(reserved){
		default:
			break;
		case 7:
		case 9:
			break;
		case 11:
			// State 3 holds until event 201 in handleEvent clears fleeing.
			if(fleeing){
				dir = 3;
			}
			break;
		}
		
		if(dir != frameIndex){
			setFrame(dir);
		}
		// While dashing, y jumps straight to targetY plus the back map's vertical offset instead
		// of taking the clamped step.
		if(dashing){
			if(_y != this.targetY){
				_y = this.targetY+pLevel.backMap.offsetY;
			}
		}
		setPosition(_x, _y, depth);
	}
	
	public void updateAi(){
		if(this.reserved == 13 || this.reserved == 8){
			wander();
			return;
		}
		
		if(dashing){
			chooseMove();
			return;
		}
		
		// AI runs only while the sprite overlaps the parent; flag 0x8 tracks that and is cleared
		// off screen.
		if(parent.intersects(left, top, right, bottom)){
			if(behavior == 0){
				if(attackCooldown == 0){
					fireProjectile();
				}
				chooseMove();
			}
			else{
				// While the attack cooldown runs, the enemy stands still until idleTimer reaches
				// zero.
				if(attackCooldown > 0){
					if(idleTimer <= 0){
						chooseMove();
					}
				}
				else{
					setFrame(0);
					if(parent.intersects(left, top, right, bottom)){
						fireProjectile();
					}
					else
						chooseMove();
				}
			}
			flags |= 0x8;
		}
		else{
			flags &= ~0x8;
		}
	}
	
	void resetState(){
		// Hosts clear the charge cooldown, stop any reset countdown and regain flag 0x10, which
		// onEventSpecial clears.
		if(reserved == 13 || reserved == 8){
			dashCooldown = 0;
			resetTimer = -1;
			flags |= 0x10;
		}
		setFrame(0);
		health = maxHealth;
		dashTimer = 0;
		dashing = false;
	}
	
	private void absorbDamage(int damage){
		health -= damage;
		// The frame check sets frame 2 once; later hits only keep lowering health.
		if(health <= 0 && frameIndex != 2){
			health = 0;
			//change state
			setFrame(2);
		}
	}
	
	public void takeDamage(int damage){
		if(this.reserved == 13 || this.reserved == 8){
			absorbDamage(damage);
			return;
		}
		
		// Health floors at zero; every hit that leaves it there sets flag 0x1 and spawns the
		// 0x40000000 effect one depth unit in front, while other hits spawn the 0x10000 effect.
		health -= damage;
		if(health <= 0){
			health = 0;
			// Only on the first lethal hit is flag 0x20, passed on from a bounced projectile in
			// collide, cleared.
			if((this.flags&0x1)==0){
				if((this.flags&0x20)!=0)
					attackPower *= 3;
				if((this.flags&0x20)!=0){
					this.flags&=~0x20;
					attackPower=attackPower/3;
				}
			}
			this.flags |= 0x1;
			Layer effect = GameLevel.takeSpriteWithFlag(this.parent, 0x40000000);
			if(effect!=null){
				effect.setPosition(x, y, depth+1);
				parent.addSprite(effect);
			}
		}
		else{
			Layer effect = GameLevel.takeSpriteWithFlag(this.parent, 0x10000);
			if(effect!=null){
				effect.setPosition(x, y, depth+1);
				parent.addSprite(effect);
			}
		}
	}
	
	public int getPercent(int step){
		int percent = super.getPercent(step);
		// Stats load only when the base reports 100, and they overwrite health, so this also
		// refills it; each kind ends on frame 0.
		if(percent == 100){
			switch(reserved){
			default:
				break;
			case 7:
				health = 10;
				maxHealth = 10;
				recoverCooldown = 750;
				recoverCooldownMax = 750;
				attackCooldown = 500;
				attackCooldownMax = 500;
				idleTimeMax = 250;
				speed = 15<<12;
				behavior = -1;
				break;
			case 9:
				health = 5;
				maxHealth = 5;
				recoverCooldown = 1100;
				recoverCooldownMax = 1100;
				attackCooldown = 750;
				attackCooldownMax = 750;
				idleTimeMax = 350;
				speed = 20<<12;
				behavior = -1;
				break;
			case 11:
				health = 10;
				maxHealth = 10;
				recoverCooldown = 1750;
				recoverCooldownMax = 1750;
				attackCooldown = 750;
				attackCooldownMax = 750;
				idleTimeMax = 2000;
				speed = 10<<12;
				behavior = 0;
				this.spare |= 0x01;
				this.flags |= 0x400000;
				break;
			}
			setFrame(0);
		}
		return percent;
	}
	
	private void checkBump(Layer en){
		// Flag 0x8000000 marks a Tank, so the cast holds. A paused tank, a running bump cooldown
		// or zero health block the hit.
		if((en.flags&0x8000000)!=0 && this.bumpCooldown == 0 && ((Tank)en).pauseTimer == 0 && this.health > 0){
			this.takeDamage(((Tank)en).shotPower);
			this.bumpCooldown = Tank.COOLDOWN;
		}
	}
	
	public void collide(Layer en){
		// A host bump sets bumpCooldown, so the checks below then skip for the same contact.
		if(reserved == 13 || reserved == 8){		
			checkBump(en);
		}
		
		if((en.flags&0x80000000) != 0 && bumpCooldown == 0){
			Projectile p = (Projectile)en;
			// A bounced shot hands its 0x20 flag to this enemy.
			if((p.flags&0x20)!=0){
				p.flags&=~0x20;
				this.flags |= 0x20;
			}
			takeDamage(p.damage);
			
			bumpCooldown = Tank.COOLDOWN;
		}
		else if((en.flags&0x4000000)!=0 && bumpCooldown == 0){
			// Damage is the player's shotPower, whichever layer touched.
			takeDamage(((GameLevel)parent).player.shotPower);
			bumpCooldown = Tank.COOLDOWN;
		}
	}
	
	public void updateBounds(){
		super.updateBounds();
		
		// Depth follows y; flag 0x20 on the parent records that a depth changed.
		if(parent != null && y != depth){
			depth = y;
			parent.flags |= 0x20;
		}
		if(reserved == 13 || reserved == 8){
			// A dead host is pinned to depth 1<<12.
			if(parent != null && frameIndex == 2){
				depth = 1<<12;
				parent.flags |= 0x20;
			}
		}
	}
	
	public boolean handleEvent(Layer en, int e, Object data, int param){
		if(this.reserved == 13 || this.reserved == 8){
			return onEventSpecial(en,e,data,param);
		}
		
		// Only events addressed to this layer are handled; others return false.
		if(en==this){
			if(frameIndex == 3 && e == 201){
				setFrame(0);
				fleeing = false;
			}
			//101: collision with the layer in data
			else if(e == 101){
				collide(((Layer)data));
			}
			else {
				return super.handleEvent(en,e,data,param);
			}
			return true;
		}
		return false;
	}
	
	private boolean onEventSpecial(Layer en, int e, Object data, int param){
		if(en==this){
			if(e==201){
				if(frameIndex == 2){
					// On event 201, a dead host standing on terrain 135 gets flag 0x1 at once;
					// otherwise a 3000 countdown starts and flag 0x10 is cleared.
					if(((GameLevel)parent).getTerrain((left+right)>>1,(top+bottom)>>1) == 135){
						flags |= 0x1;
					}
					else{
						resetTimer = 3000;
						flags &= ~0x10;
					}
					return true;
				}
			}
			else if(e==101){
				collide(((Layer)data));
				return true;
			}
			// Event 201 while still alive reaches the base handler.
			return super.handleEvent(en,e,data,param);
		}
		return false;
	}
	
	public void update(int timePassedThisFrame){
		if(this.reserved == 13 || this.reserved == 8){
			if(resetTimer != -1){
				resetTimer = resetTimer - timePassedThisFrame;
				if(resetTimer <= 0){
					resetTimer = -1;
					flags |= 0x1;
				}
			}	
			// Clamped at zero so charge can test it with ==.
			dashCooldown = dashCooldown - timePassedThisFrame;
			dashCooldown = Math.max(dashCooldown, 0);
		}
		
		// Timers are lowered before updateAi so the AI sees this frame's values.
		frameTime = timePassedThisFrame;
		attackCooldown = attackCooldown - timePassedThisFrame;
		recoverCooldown = recoverCooldown - timePassedThisFrame;
		idleTimer = idleTimer - timePassedThisFrame;
		bumpCooldown = bumpCooldown - timePassedThisFrame;
		dashTimer = dashTimer - timePassedThisFrame;
		if(attackCooldown < 0)
			attackCooldown = 0;
		if(recoverCooldown < 0)
			recoverCooldown = 0;
		if(idleTimer < 0)
			idleTimer = 0;
		if(bumpCooldown < 0)
			bumpCooldown = 0;
		// Unless dashTimer exceeds this frame's time, it goes below zero here and dashing ends.
		// Example: 100 with frame 16 leaves 84 and dashing stays on.
		if(dashTimer < 0){
			dashTimer = 0;
			dashing = false;
		}
		updateAi();
		
		super.update(timePassedThisFrame);
	}
	
}
