/*
 * One step of a path search: a triangle, an edge and an optional search node. The type follows
 * from which fields are null: no edge is the path start, an edge with a triangle enters that
 * triangle, and an edge alone enters the edge. Equality and hashing compare only tri and edge, by
 * identity.
 */
package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class PathChange implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public Tri tri;
	public WingedEdge edge;
	public PathGen.MTSearchNode node;
	
	public PathChange(){}
	
	public PathChange(Tri tri, WingedEdge edge)
	{
		this(tri, edge, null);
	}
	
	public PathChange(Tri tri, WingedEdge edge, PathGen.MTSearchNode node)
	{
		this.tri = tri;
		this.edge = edge;
		this.node = node;
	}
	
	/**
	 * Overwrites the fields and returns this so one object can be reused; changing it while it
	 * sits in a hashed collection would change its hash.
	 */
	public PathChange set(Tri tri, WingedEdge edge)
	{
		return set(tri, edge, null);
	}
	
	public PathChange set(Tri tri, WingedEdge edge, PathGen.MTSearchNode node)
	{
		this.tri = tri;
		this.edge = edge;
		this.node = node;
		return this;
	}
	
	public Type getType()
	{
		if(edge == null)
		{
			return Type.PATH_BEGIN;
		}
		else if(tri != null)
		{
			return Type.TRI_ENTER;
		}
		else
		{
			return Type.EDGE_ENTER;
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// node is ignored, so changes that differ only in search node are equal.
		return obj == this || obj instanceof PathChange && ((PathChange) obj).tri == tri && ((PathChange) obj).edge == edge;
	}
	
	@Override
	public int hashCode()
	{
		return 0xfe342a ^ (tri == null ? 0 : tri.hashCode()) + theUtil.hashCode(edge);
	}
	
	public enum Type
	{
		PATH_BEGIN, EDGE_ENTER, TRI_ENTER;
	}
}
