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

	public PathFinder( byte[] grid , int width , int height ) {
		this.grid = grid;
		this.counter = 0;
		this.width = width;
		this.height = height;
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
		byte fromCell = this.grid[x + y * this.width];
		byte toCell = this.grid[destx + desty * this.width];
		// -1 cells are blocked, and a step directly between a 0 cell and a 1 cell is refused in
		// either direction.
		return toCell != -1 && !( fromCell == 0 && toCell == 1 ) && !( fromCell == 1 && toCell == 0 );
 	}

	public final ObjectList getPath( )
	 {
		return this.path;
	 }

	public final int findPath( int pathfinderID , int startX , int startY , int targetX , int targetY )
	 {
		int newOpenNodeID = 0;
		// Start equal to target returns 1 only if the previous search found a path, else 2.
		if ( startX == targetX && startY == targetY && pathFound[0] > 0 ) return 1;
		if ( startX == targetX && startY == targetY && pathFound[0] == 0 ) return 2;
		boolean targetFree = canMove( targetX , targetY , targetX , targetY );
		if ( !targetFree ) return 2;
		// Stamps grow by 2 per search; resetting before overflow keeps old stamps from matching
		// new ones.
		if ( searchId > 1000000 ) {
			for ( int x = 0; x < width; x++ )
				for ( int y = 0; y < height; y++ )
					closedStamp[x][y] = 0;
			searchId = 10;
		}
		searchId = searchId + 2;
		// searchId-1 marks open, searchId marks closed, so no per-search clearing of closedStamp
		// is needed.
		int onOpenListStamp = searchId - 1;
		int onClosedListStamp = searchId;
		pathLength[0] = 0;
		pathFound[0] = 0;
		gCost[startX][startY] = 0;
		int openCount = 1;
		// Heap is 1-based; openHeap holds node ids, and heapX/heapY/heapF are indexed by those
		// ids.
		openHeap[1] = 1;
		heapX[1] = startX;
		heapY[1] = startY;
		int found;
		while ( true ) {
			if ( openCount == 0 ) {
				found = 2;
				break;
			}
			int nodeX = heapX[openHeap[1]];
			int nodeY = heapY[openHeap[1]];
			closedStamp[nodeX][nodeY] = onClosedListStamp;
			openCount = openCount - 1;
			// Pop the lowest-F node by moving the last entry to the root and sifting it down.
			openHeap[1] = openHeap[openCount + 1];
			// sift the moved item down the binary heap
			int smallest = 1;
			while ( true ) {
				int slot = smallest;
				if ( slot * 2 + 1 <= openCount ) {
					if ( heapF[openHeap[slot]] >= heapF[openHeap[slot * 2]] ) smallest = slot * 2;
					if ( heapF[openHeap[smallest]] >= heapF[openHeap[slot * 2 + 1]] ) smallest = slot * 2 + 1;
				} else if ( slot * 2 <= openCount && heapF[openHeap[slot]] >= heapF[openHeap[slot * 2]] ) {
					smallest = slot * 2;
				}
				if ( slot == smallest ) {
					break;
				}
				int tmp = openHeap[slot];
				openHeap[slot] = openHeap[smallest];
				openHeap[smallest] = tmp;
			}
			for ( int y = nodeY - 1; y <= nodeY + 1; y++ ) {
				for ( int x = nodeX - 1; x <= nodeX + 1; x++ ) {
					// Bounds are checked against -1 and width/height because neighbours are
					// exactly one step away.
					if ( x != -1 && y != -1 && x != width && y != height && closedStamp[x][y] != onClosedListStamp && canMove( nodeX , nodeY , x , y ) ) {
						boolean diagonal = false;
						if ( x == nodeX - 1 ) {
							if ( y == nodeY - 1 ) diagonal = true;
							else if ( y == nodeY + 1 ) diagonal = true;
						} else if ( x == nodeX + 1 ) {
							if ( y == nodeY - 1 ) diagonal = true;
							else if ( y == nodeY + 1 ) diagonal = true;
						}
						// only orthogonal steps are taken
						if ( !diagonal ) {
							if ( closedStamp[x][y] != onOpenListStamp ) {
								newOpenNodeID++;
								int pos = openCount + 1;
								openHeap[pos] = newOpenNodeID;
								heapX[newOpenNodeID] = x;
								heapY[newOpenNodeID] = y;
								int stepCost = 10;
								// Diagonals are already skipped above, so this cost is always 10.
								if ( Math.abs( x - nodeX ) == 1 && Math.abs( y - nodeY ) == 1 ) stepCost = 14;
								gCost[x][y] = gCost[nodeX][nodeY] + stepCost;
								// Manhattan distance times 10, e.g. 3 across and 2 down gives 50.
								hCost[openHeap[pos]] = 10 * ( Math.abs( x - targetX ) + Math.abs( y - targetY ) );
								heapF[openHeap[pos]] = gCost[x][y] + hCost[openHeap[pos]];
								parentX[x][y] = nodeX;
								parentY[x][y] = nodeY;
								for ( ; pos != 1 && heapF[openHeap[pos]] <= heapF[openHeap[pos / 2]]; pos = pos / 2 ) {
									int tmp = openHeap[pos / 2];
									openHeap[pos / 2] = openHeap[pos];
									openHeap[pos] = tmp;
								}
								openCount = openCount + 1;
								closedStamp[x][y] = onOpenListStamp;
							} else {
								int stepCost = 10;
								if ( Math.abs( x - nodeX ) == 1 && Math.abs( y - nodeY ) == 1 ) stepCost = 14;
								int newGCost = gCost[nodeX][nodeY] + stepCost;
								if ( newGCost < gCost[x][y] ) {
									parentX[x][y] = nodeX;
									parentY[x][y] = nodeY;
									gCost[x][y] = newGCost;
									// Linear search to find the node's heap slot, then sift up
									// since its F only decreased.
									for ( int slot = 1; slot <= openCount; slot++ ) {
										if ( heapX[openHeap[slot]] == x && heapY[openHeap[slot]] == y ) {
											heapF[openHeap[slot]] = gCost[x][y] + hCost[openHeap[slot]];
											for ( ; slot != 1 && heapF[openHeap[slot]] < heapF[openHeap[slot / 2]]; slot /= 2 ) {
												int tmp = openHeap[slot / 2];
												openHeap[slot / 2] = openHeap[slot];
												openHeap[slot] = tmp;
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
			if ( closedStamp[targetX][targetY] == onOpenListStamp ) {
				found = 1;
				break;
			}
		}
		if (found == 1) {
			path.clear();
			int pathX = targetX;
			int pathY = targetY;
			// First pass only counts steps into pathLength; start is not counted.
			do			
				{
					int nextX = parentX[pathX][pathY];
					pathY = parentY[pathX][pathY];
					pathX = nextX;
				    pathLength[0] = pathLength[0] + 1;
				} while (pathX != startX || pathY != startY);
			pathX = targetX;
			pathY = targetY;
			do 
				{
					// Path is stored from target back toward start, excluding the start cell.
					path.add(new int[] {
					pathX, pathY
				});
				int nextX = parentX[pathX][pathY];
				pathY = parentY[pathX][pathY];
				pathX = nextX;
			}
			while (pathX != startX || pathY != startY);
		}
		return found;
	}
}
