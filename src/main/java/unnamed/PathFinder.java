package unnamed;

public final class PathFinder {

	private final byte[] grid;
    private int counter;
	public int width;
	public int height;
	public int searchId;
	public int[] openHeap;
	public int[][] closedStamp;
	public int[] heapX;
	public int[] heapY;
	public int[][] parentX;
	public int[][] parentY;
	public int[] heapF;
	public int[][] gCost;
	public int[] hCost;
	public int[] pathLength;
	public int[] pathFound;
	public ObjectList path;

	public PathFinder( byte[] grid , int w , int h ) {
		this.grid = grid;
		this.counter = 0;
		this.width = w;
		this.height = h;
		this.searchId = 10;
		this.openHeap = new int[this.width * this.height + 2];
		this.closedStamp = new int[this.width + 1][this.height + 1];
		this.heapX = new int[this.width * this.height + 2];
		this.heapY = new int[this.width * this.height + 2];
		this.parentX = new int[this.width + 1][this.height + 1];
		this.parentY = new int[this.width + 1][this.height + 1];
		this.heapF = new int[this.width * this.height + 2];
		this.gCost = new int[this.width + 1][this.height + 1];
		this.hCost = new int[this.width * this.height + 2];
		this.pathLength = new int[1];
		this.pathFound = new int[1];
		this.path = new ObjectList();
	}

	public boolean canMove(int x, int y, int destx, int desty) {
		// Cells are row-major: index x + y*width, so grid must hold at least width*height entries.
		byte grid0 = this.grid[x + y * this.width];
		byte grid1 = this.grid[destx + desty * this.width];
		// -1 cells are blocked, and a step directly between a 0 cell and a 1 cell is refused in
		// either direction.
		return grid1 != -1 && !( grid0 == 0 && grid1 == 1 ) && !( grid0 == 1 && grid1 == 0 );
 	}

	public final ObjectList getPath( )
	 {
		return this.path;
	 }

	public final int findPath( int pathfinderID , int startX , int startY , int targetX , int targetY )
	 {
		PathFinder o = this;
		int newOpenNodeID = 0;
		// Start equal to target returns 1 only if the previous search found a path, else 2.
		if ( startX == targetX && startY == targetY && o.pathFound[0] > 0 ) return 1;
		if ( startX == targetX && startY == targetY && o.pathFound[0] == 0 ) return 2;
		boolean isCanMove = o.canMove( targetX , targetY , targetX , targetY );
		if ( !isCanMove ) return 2;
		// Stamps grow by 2 per search; resetting before overflow keeps old stamps from matching
		// new ones.
		if ( o.searchId > 1000000 ) {
			for ( int x = 0; x < o.width; x++ )
				for ( int y = 0; y < o.height; y++ )
					o.closedStamp[x][y] = 0;
			o.searchId = 10;
		}
		o.searchId = o.searchId + 2;
		// searchId-1 marks open, searchId marks closed, so no per-search clearing of closedStamp
		// is needed.
		int onOpenListStamp = o.searchId - 1;
		int closedStamp1 = o.searchId;
		o.pathLength[0] = 0;
		o.pathFound[0] = 0;
		o.gCost[startX][startY] = 0;
		int onOpenH = 1;
		// Heap is 1-based; openHeap holds node ids, and heapX/heapY/heapF are indexed by those
		// ids.
		o.openHeap[1] = 1;
		o.heapX[1] = startX;
		o.heapY[1] = startY;
		int found;
		while ( true ) {
			if ( onOpenH == 0 ) {
				found = 2;
				break;
			}
			int parentXval = o.heapX[o.openHeap[1]];
			int parentYVal = o.heapY[o.openHeap[1]];
			o.closedStamp[parentXval][parentYVal] = closedStamp1;
			onOpenH = onOpenH - 1;
			// Pop the lowest-F node by moving the last entry to the root and sifting it down.
			o.openHeap[1] = o.openHeap[onOpenH + 1];
			// sift the moved item down the binary heap
			int v = 1;
			while ( true ) {
				int u_ = v;
				if ( u_ * 2 + 1 <= onOpenH ) {
					if ( o.heapF[o.openHeap[u_]] >= o.heapF[o.openHeap[u_ * 2]] ) v = u_ * 2;
					if ( o.heapF[o.openHeap[v]] >= o.heapF[o.openHeap[u_ * 2 + 1]] ) v = u_ * 2 + 1;
				} else if ( u_ * 2 <= onOpenH && o.heapF[o.openHeap[u_]] >= o.heapF[o.openHeap[u_ * 2]] ) {
					v = u_ * 2;
				}
				if ( u_ == v ) {
					break;
				}
				int tmp = o.openHeap[u_];
				o.openHeap[u_] = o.openHeap[v];
				o.openHeap[v] = tmp;
			}
			for ( int y = parentYVal - 1; y <= parentYVal + 1; y++ ) {
				for ( int x = parentXval - 1; x <= parentXval + 1; x++ ) {
					// Bounds are checked against -1 and width/height because neighbours are
					// exactly one step away.
					if ( x != -1 && y != -1 && x != o.width && y != o.height && o.closedStamp[x][y] != closedStamp1 && o.canMove( parentXval , parentYVal , x , y ) ) {
						boolean diagonal = false;
						if ( x == parentXval - 1 ) {
							if ( y == parentYVal - 1 ) diagonal = true;
							else if ( y == parentYVal + 1 ) diagonal = true;
						} else if ( x == parentXval + 1 ) {
							if ( y == parentYVal - 1 ) diagonal = true;
							else if ( y == parentYVal + 1 ) diagonal = true;
						}
						// only orthogonal steps are taken
						if ( !diagonal ) {
							if ( o.closedStamp[x][y] != onOpenListStamp ) {
								newOpenNodeID++;
								int pos = onOpenH + 1;
								o.openHeap[pos] = newOpenNodeID;
								o.heapX[newOpenNodeID] = x;
								o.heapY[newOpenNodeID] = y;
								int parentDiagonalCost = 10;
								// Diagonals are already skipped above, so this cost is always 10.
								if ( Math.abs( x - parentXval ) == 1 && Math.abs( y - parentYVal ) == 1 ) parentDiagonalCost = 14;
								o.gCost[x][y] = o.gCost[parentXval][parentYVal] + parentDiagonalCost;
								// Manhattan distance times 10, e.g. 3 across and 2 down gives 50.
								o.hCost[o.openHeap[pos]] = 10 * ( Math.abs( x - targetX ) + Math.abs( y - targetY ) );
								o.heapF[o.openHeap[pos]] = o.gCost[x][y] + o.hCost[o.openHeap[pos]];
								o.parentX[x][y] = parentXval;
								o.parentY[x][y] = parentYVal;
								for ( ; pos != 1 && o.heapF[o.openHeap[pos]] <= o.heapF[o.openHeap[pos / 2]]; pos = pos / 2 ) {
									int tmp = o.openHeap[pos / 2];
									o.openHeap[pos / 2] = o.openHeap[pos];
									o.openHeap[pos] = tmp;
								}
								onOpenH = onOpenH + 1;
								o.closedStamp[x][y] = onOpenListStamp;
							} else {
								int parentDiagonalCost2 = 10;
								if ( Math.abs( x - parentXval ) == 1 && Math.abs( y - parentYVal ) == 1 ) parentDiagonalCost2 = 14;
								int newGCost = o.gCost[parentXval][parentYVal] + parentDiagonalCost2;
								if ( newGCost < o.gCost[x][y] ) {
									o.parentX[x][y] = parentXval;
									o.parentY[x][y] = parentYVal;
									o.gCost[x][y] = newGCost;
									// Linear search to find the node's heap slot, then sift up
									// since its F only decreased.
									for ( int u = 1; u <= onOpenH; u++ ) {
										if ( o.heapX[o.openHeap[u]] == x && o.heapY[o.openHeap[u]] == y ) {
											o.heapF[o.openHeap[u]] = o.gCost[x][y] + o.hCost[o.openHeap[u]];
											for ( ; u != 1 && o.heapF[o.openHeap[u]] < o.heapF[o.openHeap[u / 2]]; u /= 2 ) {
												int tmp = o.openHeap[u / 2];
												o.openHeap[u / 2] = o.openHeap[u];
												o.openHeap[u] = tmp;
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			// Stops once the target is opened, not closed, so the path may not be the cheapest.
			if ( o.closedStamp[targetX][targetY] == onOpenListStamp ) {
				found = 1;
				break;
			}
		}
		if (found == 1) {
			o.path.clear();
			int pathX = targetX;
			int pathY = targetY;
			// First pass only counts steps into pathLength; start is not counted.
			do			
				{
					int tempx = o.parentX[pathX][pathY];
					pathY = o.parentY[pathX][pathY];
					pathX = tempx;
				    o.pathLength[0] = o.pathLength[0] + 1;
				} while (pathX != startX || pathY != startY);
			pathX = targetX;
			pathY = targetY;
			do 
				{
					// Path is stored from target back toward start, excluding the start cell.
					o.path.add(new int[] {
					pathX, pathY
				});
				int pathX2 = o.parentX[pathX][pathY];
				pathY = o.parentY[pathX][pathY];
				pathX = pathX2;
			}
			while (pathX != startX || pathY != startY);
		}
		return found;
	}
}
