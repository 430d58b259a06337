package app.game.board;

import android.os.Handler;

import app.game.ai.DiscardAnalyzer;

public final class SlotBoard { /// Ordered collection of piece views occupying the board slots
	/**
	 * Index 36 is never written by add, insert or set, so it stays null and ends the left shift in
	 * remove.
	 */
	private final PieceView[] slots=new PieceView[37]; /// Slot array; the methods here fill indices 0..35 only
	
	SlotBoard(){ /// Constructs the slot board with all slots empty
		clear();
	}
	
	/// Stores the piece in the first empty slot.
	/// Returns true on success, false when slots 0..35 are all taken.
	synchronized boolean addSlot(PieceView piece){ /// Adds a piece view to the first null slot
		// Because remove keeps the pieces packed from slot 0, the first null slot is the one after
		// the last piece; no ordering is applied here.
		for(int i=0;i<36;i++){ if(slots[i]==null){ slots[i]=piece; return true; } } /// Stores piece at first empty slot and returns true
		DurakUiHelper.logDebug("csad", "tend"); /// Reports that no free slot was found
		return false; /// Indicates failure to add because no empty slot remains
	}
	
	/// Resets every slot to null.
	void clear(){ /// Clears every slot reference
		for(int i=0;i<37;i++){ slots[i]=null; } /// Resets each slot entry to null
	}
	
	/// Returns the number of non-null slots.
	public synchronized int count(){ /// Counts non-null views in the slots array
		int count=0; for(int i=0;i<37;i++){ if(slots[i]!=null){ count++; } } return count; /// Increments count for each non-null slot and returns the total
	}
	
	/// Returns the slot at the given index, or null when the index is outside 0..35.
	public synchronized PieceView get(int ind){ /// Returns the slot at ind after its range check
		if(ind>=0&&ind<=35){ return slots[ind]; } else { DurakUiHelper.logError("csg", "ind_"+ind); return null; } /// Outside 0..35 logs the index and returns null
	}
	
	/// Inserts a non-null piece at the first slot that is empty or holds a piece with a lower index,
	/// shifting the following slots one place to the right. Keeps the slots in descending index order.
	/// Returns false when the piece is null or no position was found.
	synchronized boolean insertSlot(PieceView piece){ /// Inserts piece keeping descending index order
		if(piece==null){ DurakUiHelper.logError("csi", "null"); return false; } /// Null piece is logged and rejected
		// Equal indices go after the existing ones. Example: with indices 30,20, inserting 25
		// stops at slot 1, moves 20 to slot 2 and gives 30,25,20. The shift copies slots i..34 to
		// i+1..35.
		for(int i=0;i<36;i++){ if(slots[i]==null){ slots[i]=piece; return true; } else if(piece.getIndex()>slots[i].getIndex()){ System.arraycopy(slots,i,slots,i+1,35-i); slots[i] = piece; return true; } } /// An empty slot takes the piece directly; a weaker piece is shifted right
		DurakUiHelper.logDebug("csi", "tend"); /// Reports that no position was found
		return false; /// Indicates failure to insert
	}
	
	/// Rebuilds the slots: first the pieces of the getTrumpSuit() suit, strongest first,
	/// then the other suits from 3 down to 0, each strongest first.
	void sort(){ /// Reorders the occupied slots by suit and index
		try{
			// The scans below look only at tmp[0..count-1], so the occupied slots must be packed
			// from slot 0 with no gaps.
			final int count=count(); /// Number of occupied slots before sorting
			final PieceView[] tmp=new PieceView[37]; /// Copy of the slots that the sorted result is taken from
			System.arraycopy(slots,0,tmp,0,37); /// Copies existing slots into tmp
			clear(); /// Clears all slots before placing the sorted pieces
			// d holds the tmp index of the best candidate, or -1 when none is left; the value 100
			// only lets the loop start.
			int d=100;
			int s=0;
			while(d>=0){ d=-1; for(int n=0;n<count;n++){ /// Picks the strongest remaining piece of the getTrumpSuit() suit
				if(tmp[n]!=null){
					// Strict > keeps the earlier slot when two pieces have the same index.
					if(DurakUiHelper.getTrumpSuit()==DiscardAnalyzer.getSuit(tmp[n].getIndex())){ if(d<0||tmp[n].getIndex()>tmp[d].getIndex()){ d=n; } }
				}
			}
			if(d>=0){ slots[s]=tmp[d]; tmp[d]=null; s++; } }
			// Only suits 0..3 are visited, so a piece with any other suit that is not the
			// getTrumpSuit() suit is not put back.
			for(int c=3;c>=0;c--){ if(c!=DurakUiHelper.getTrumpSuit()){ d=100; while(d>=0){ d=-1; for(int n=0;n<count;n++){ /// Picks the strongest remaining piece of suit c
				if(tmp[n]!=null){
					if(c==DiscardAnalyzer.getSuit(tmp[n].getIndex())){ if(d<0||tmp[n].getIndex()>tmp[d].getIndex()){ d=n; } }
				}
			} if(d>=0){ slots[s]=tmp[d]; tmp[d]=null; s++; } } } }
		} catch(Throwable b){ DurakUiHelper.logDebug("csra", b.getMessage());
		
		} /// Logs errors and continues
	}
	
	/// Removes the given piece and moves the following slots one place to the left
	
	public synchronized boolean remove(PieceView piece){ /// Locates and removes the piece so the array stays compacted
		if(piece==null){ DurakUiHelper.logError("csre", "null"); return false; } /// Null piece is logged and rejected
		// Pieces are matched by reference. Each later slot moves one place left until a null has
		// been copied, at the latest the null in slot 36.
		for(int i=0;i<36;i++){ if(slots[i]==piece){ i++; while(i<=36){ slots[i-1]=slots[i]; if(slots[i-1]==null){ break; } else { i++; } } ; return true; } } /// Shifts slots left when the piece is found
		return false; /// The piece was not in the slots
	}
	
	/// Replaces the piece stored at the given index
	
	public synchronized boolean set(PieceView piece,int ind){ /// Sets slots[ind] to piece after the checks
		if(piece==null){ DurakUiHelper.logError("css", "null"); return false; } /// Null piece is logged and rejected
		if(!(ind>=0&&ind<=35)){ DurakUiHelper.logError("css", "ind_"+ind); return false; } /// Outside 0..35 logs the index and returns false
		// This keeps neither the descending order of insertSlot nor the packing that sort relies
		// on.
		slots[ind]=piece; /// Stores piece at the given position
		return true;
	}
	
	/// On the UI thread, resets the rotation of each slot view and brings it to the front in slot order
	
	void refreshViews(){ /// Posts the z-order refresh to the main thread
		Handler handler = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{
					int length=count();
					// The loop stops at the first null. Views are brought to front in slot order,
					// so the last slot ends up on top.
					for (int i = 0; i < length; i++) { if(slots[i]==null){break;} else { slots[i].setRotationX(0f); DurakUiHelper.gameBoard.bringChildToFront(slots[i]); } }
					DurakUiHelper.gameBoard.requestLayout(); }
				catch(Throwable a){ DurakUiHelper.logDebug("cstf", a.getMessage()); }
			}
		});
	}
}
