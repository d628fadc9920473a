/**
 * A plain static read by all drawing; tests that set it restore 0 afterwards.
 */
public class GameState {
	/** The game's current state. In state 0x65 SpriteAtlas.draw leaves the top and bottom 24 pixels undrawn. */
	public static int state;
}
