package unnamed;

/**
 * Rides of kind-7 actors (route = the actor's first parameter).
 */
public final class RouteTable {

    /**
     * [route] x,y pixel pairs, -1 keeps that axis. With 4n values the first n pairs are the ride
     * out and the next n the ride back.
     */
    public static short[][] points = {
        {-1, 96, 144, -1, -1, 96, 32, -1} };

    /**
     * [route] 0 ride out next, 1 ride back next; flipped after every ride.
     */
    public static byte[] reversed = new byte[points.length];
}
