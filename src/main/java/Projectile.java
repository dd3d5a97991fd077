/**
 * Runs a fired shot or, when built with TYPE_EFFECT, an effect sprite that only animates. launch
 * sets the velocity and adds the shot to the parent. Each update then adds acceleration, caps
 * speed unless the cap is -1, and moves by velocity*time>>10 in fixed point. Mode 0 flies straight
 * and gets flag 0x1 after homingRange of travel or on a collision cell; mode 1 bounces back once
 * off screen and turns toward the player. Hits arrive as event 101 and go to checkHit.
 */
public class Projectile extends Layer {

	/**
	 * checkHit bounces only when this is neither 0 nor 1, then zeros it, so a shot bounces at most
	 * once.
	 */
	int bounceCount;
	int damage;
	//animation frames counted for effect layers
	int ageFrames;
	
	/**
	 * Offsets from x and y that checkCollisions uses for effect layers only.
	 */
	public int[] hitBox;
	
	/**
	 * The box is relative to the anchor: left and top are -anchor, right and bottom are the
	 * largest frame extent minus the anchor. Example: offsetX 2<<12 and maxX 8 give -8192 to
	 * 24576, i.e. -2 to 6 units.
	 */
	int[] computeHitBox(){
		int[] arr = new int[4];
		int maxX = 0, maxY=0;
		// Scans every entry frameData lists for the current frame, keeping the largest width and
		// height.
		for(int i=0;i<frameData[loopOffset+frameIndex];i++){
			maxX = Math.max(frameData[frameWidthOffset + frameData[frameIndexOffset + frameIndex]+i], maxX);
			maxY = Math.max(frameData[frameHeightOffset+frameData[frameIndexOffset+frameIndex]+i], maxY);
		}
		arr[0] -= offsetX;
		arr[1] -= offsetY;
		arr[2] -= offsetX - (maxX<<12);
		arr[3] -= offsetY - (maxY<<12);
		return arr;
	}
	
	private void advanceFrame(int timePassed){
		super.update(timePassed);
		//movement flags only apply to the first frame
		if(ageFrames > 0 && spare != 0){
			spare = 0;
		}
		ageFrames++;
	}
		
	public boolean checkCollisions(Layer other){
		int myY, myBottom;
		int myX, myRight;
		
		// Effects use inclusive overlap of the hitBox around x and y; other shots use the base
		// test.
		if(this.resource == GameConstants.TYPE_EFFECT){
			myY = y+hitBox[1];
			myBottom = y+hitBox[3];
			myX = x+hitBox[0];
			myRight = x+hitBox[2];
			return Math.max(myY, other.top) <= Math.min(myBottom, other.bottom) 
				&& Math.max(myX,other.left) <= Math.min(myRight,other.right);
		}
		return super.checkCollisions(other);
	}
	
	
	/**
	 * 0 flies straight, 1 turns toward the player, and effects hold -1.
	 */
	int mode;
	
	Projectile(int kind){
		super(kind, -1);
		if(kind == GameConstants.TYPE_EFFECT){
			mode = -1;
		}
		else{
			// Bit 0x80000000 is what Enemy.fireProjectile requests and Enemy.collide checks.
			flags |= 0x80000000;
			bounceCount = 0;
			resetState();
			
			state = 32;
		}
	}
	
	/**
	 * Zero travel, no acceleration, no speed cap (-1) and stop on walls.
	 */
	void resetState(){
		mode = 0;
		setHomingOffset(0,0);
		setAcceleration(0,0);
		setMaxVelocity(-1,-1);
		stopOnWall = true;
		turned = false;
	}
	
	/**
	 * Velocities are fixed-point per 1024 time units; clearing flag 0x10 happens before the parent
	 * gets the sprite.
	 */
	void launch(int velX, int velY){
		flags = flags & ~0x10;
		switch(mode){
		case 0:
			setFrame(0);
			break;
		case 1:
			setFrame(1);
		}
		this.velocityX = velX;
		this.velocityY = velY;
		parent.addSprite(this);
	}
	
	int velocityX, velocityY;
	
	int accelX, accelY;
	
	int maxVelX, maxVelY;
	
	public void setHomingOffset(int x, int y){
		this.travelX = x;
		this.travelY = y;
	}
	
	public void setAcceleration(int x, int y){
		accelX = x;
		accelY = y;
	}
	
	public void setMaxVelocity(int x, int y){
		maxVelX = x;
		maxVelY = y;
	}
	
	int homingRange;
	
	/**
	 * Distance travelled so far, summed from each step in update.
	 */
	int travelX, travelY;
	
	boolean stopOnWall, turned;
	
	public boolean handleEvent(Layer en, int e, Object data, int param){
		if(this.resource == GameConstants.TYPE_EFFECT){
			return super.handleEvent(en,e,data,param);
		}
		
		//101: collision with the layer in data
		if(e == 101){
			checkHit(((Layer)data));
			return true;
		}
		return super.handleEvent(en,e,data,param);
	}
	
	public void update(int timePassed){
		if(this.resource == GameConstants.TYPE_EFFECT){
			advanceFrame(timePassed);
			return;
		}
		
		// Off screen, every shot but mode 1 gets flag 0x1; mode 1 reverses once, and spare bit
		// 0x02 records that.
		if(!parent.intersects(left, top, right, bottom)){
			if(this.mode != 1){
				this.flags |= 0x1;
				return;
			}
			//bounce back once
			if((spare&0x02) == 0){
				velocityX = -velocityX;
				velocityY = -velocityY;
				
				spare = 0x01 | 0x02;
			}
		}
		
		velocityX += (accelX*timePassed)>>10;
		velocityY += (accelY*timePassed)>>10;
		
		// -1 disables a cap; the sign of the velocity is kept.
		if(maxVelX!=-1 && Math.abs(velocityX) > maxVelX){
			//sign
			if(velocityX > 0)
				velocityX = maxVelX;
			else
				velocityX = -maxVelX;
		}
		if(maxVelY!=-1 && Math.abs(velocityY) > maxVelY){
			//sign
			if(velocityY > 0)
				velocityY = maxVelY;
			else
				velocityY = -maxVelY;
		}
		
		int stepX = (timePassed*velocityX)>>10;
		int stepY = (timePassed*velocityY)>>10;
		switch(mode){
		case 0:
			if(homingRange != -1<<12){
				travelX = travelX + stepX;
				travelY = travelY + stepY;
				// A squared-distance test: the summed squares of travel are compared with
				// homingRange squared.
				if((SWGGApp.mulFixed(travelX, travelX) 
						+ SWGGApp.mulFixed(travelY, travelY)) >= 
						(SWGGApp.mulFixed(homingRange, homingRange))){
					this.flags |= 0x1;
				}
			}
			// The wall test looks at the destination; the shot still moves there this frame, with
			// flag 0x1 set.
			if(stopOnWall){
				if(((GameLevel)parent).getCollisionFlags(x+stepX, y+stepY)!=0){
					this.flags |= 0x1;
				}
			}
			this.setPosition(x + stepX,y + stepY, depth);
			break;
		case 1:
			if(this.homingRange != -1<<12){
				travelX = travelX + stepX;
				travelY = travelY + stepY;
				if((SWGGApp.mulFixed(travelX, travelX) 
						+ SWGGApp.mulFixed(travelY, travelY)) >= 
						(SWGGApp.mulFixed(homingRange, homingRange))){
					// The first time the range is reached, velocityX takes velocityY, spare gets
					// bit 0x01, and this frame skips the move.
					if(!turned){
						turned = true;
						velocityX = velocityY;
						spare = spare | 0x01;
						break;
					}
				}
			}
			Layer player = ((GameLevel)this.parent).player;
			
			//once turned, head toward the player
			if(turned){
				// Flips each step's sign to point at the player while keeping its size.
				if(player.x > x){
					if(stepX < 0)
						stepX = -stepX;
				}
				else{
					if(stepX > 0)
						stepX = -stepX;
				}
				if(player.y > y){
					if(stepY < 0)
						stepY = -stepY;
				}
				else{
					if(stepY > 0)
						stepY = -stepY;
				}
			}
				
			// Mode 1 moves only while the player has flag 0x2.
			if((player.flags & 0x2) != 0){
				this.setPosition(x + stepX,y + stepY, depth);
			}
			break;
		}
		
		super.update(timePassed);
	}
	
	public void checkHit(Layer other){
		if(this.resource == GameConstants.TYPE_EFFECT){
			return;
		}
		if(mode == 0){
			// Hitting a 0x4000000 layer never kills a mode 0 shot; with bounces left it reverses
			// and sets flag 0x20, which Enemy.collide passes on. Any other layer gives flag 0x1.
			if((other.flags&0x4000000)!=0){
				if(bounceCount != 0 && bounceCount != 1){
					//bounce
					velocityX = -velocityX;
					velocityY = -velocityY;
					bounceCount = 0;
					spare = 6;
					this.flags |= 0x20;
				}
			}
			else{
				this.flags |= 0x1;
			}
		}
		else if(mode != 1){
			this.flags |= 0x1;
		}
	}
	
	public void updateBounds(){
		super.updateBounds();
		
		if(this.resource == GameConstants.TYPE_EFFECT){
			return;
		}
		
		// Depth follows y as in Enemy.updateBounds; effects skip this.
		if(parent != null && y != depth){
			depth = y;
			parent.flags |= 0x20;
		}
	}
	
}
