/*
 * Lists the animation states an occupant can be shown in.
 */
package inferno.data2;

public enum OccAnim
{
    MOVE_FLAT,
    MOVE_UP_STAIRS,
    MOVE_DOWN_STAIRS,
    IDLE_STAND,
    INJURED_SIT,
    INJURED_LAY
}
