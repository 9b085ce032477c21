/*
 * IProps implementation that reports itself as null and stores no debug values. Setters and reset
 * do nothing, and lookups return null, 0 or the given default.
 */
package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class NullProps implements IProps
{
	static final long serialVersionUID = 1l;

	@Override
	public boolean isDbgDefined(Occupant occ, String key) { return false; }

	@Override
	public boolean isNull() { return true; }

	@Override
	public void setDbg(Occupant occ, String key, Object value)
	{
	}

	@Override
    public void resetDbg(Occupant occ)
    {
    }

    @Override
    public Boolean getDbgBool(Occupant occ, String key)
    {
        return null;
    }

	@Override
	public double getDbgDouble(Occupant occ, String key)
	{
		return 0;
	}

	@Override
	public Integer getDbgInt(Occupant occ, String key)
	{
		return null;
	}

	/**
	 * Returns the caller's default, so code using this overload never has to handle null.
	 */
	@Override
	public int getDbgInt(Occupant occ, String key, int dflt)
	{
		return dflt;
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String key)
	{
		return null;
	}

	@Override
	public Vector3d getDbgV3D(Occupant occ, String key)
	{
		return null;
	}
}
