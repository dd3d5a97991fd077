/**
 * Cycles through a list of resource ids on a level screen. load takes free sprites from the
 * screen: a label for resourceId and, for type 2, a second block showing the entry at index. next
 * and previous move index with wraparound and reload that second block, so they rely on load
 * having set it.
 */
class ItemCycler
{
    public ItemCycler() { this.currentIndex = -1; this.items = new ObjectList(); };
    void load(LevelScreen levelScreen) {
        // A resourceId of 0 leaves both text blocks unset.
        if (this.resourceId!=0) {
            this.primary = (TextBlock)levelScreen.findFreeSprite();
            this.primary.loadEntry(this.resourceId);
            this.primary.hAlign = 0;
            // type 2 shows the selected item beside the label
            if (this.type == 2) {
                this.secondary = (TextBlock)levelScreen.findFreeSprite();
                this.secondary.loadEntry(((Integer)this.items.elements[this.index]).intValue());
                this.secondary.hAlign = 2;
            }
        }
    };
	
    void addItem(int resId) { this.items.add(new Integer(resId)); };
	
    void next() {
        // Past the end, index wraps to 0: with three items, index 2 moves to 0.
        if(++this.index >= this.items.size)
    	    this.index = 0;
        
        this.secondary.loadEntry(((Integer)this.items.elements[this.index]).intValue());
    };
	
    void previous() {
        // Below zero, index wraps to the last item: with three items, index 0 becomes 2.
        if (--this.index < 0)
    	   this.index = this.items.size - 1;
        
        this.secondary.loadEntry(((Integer)this.items.elements[this.index]).intValue());
    };
    
    public int type;
    public int resourceId;
    public int currentIndex;
    public int index;
    public int flags;
    public TextBlock primary;
    public TextBlock secondary;
    public ObjectList items;
}
