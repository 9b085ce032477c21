package inferno.data2.ai;

/**
*	Marker class for goals that are not strict targets & forces, but require NO closure
*	or will never have a specific "done" point, such as idling in a room.
**/
public interface IIdleGoal extends IGoal
{

}
