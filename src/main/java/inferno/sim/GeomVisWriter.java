/*
 * Writes a binary visualization stream of animated scene items. The header lists ids of animated
 * items that are not dynamic. Each frame writes the full state of every animated item, while
 * additions and removals of dynamic items (obscurations and appearance modifiers) go to a separate
 * interleaved data block only when something changed. Every record identifies an item by an
 * AnimType ordinal plus an id through writeGeomId. The ObjectTracker diffs the dynamic set between
 * frames, and its beginUpdate and endUpdate bracket each writeFrame.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.Obscuration;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.util.Collections;

import thunderheadeng.geometry.objs.Sphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class GeomVisWriter extends AVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private enum Version
	{
		V0,
		V1,
		V2,
		V3;
		
		/**
		 * Always the last constant, so appending a constant raises the version handed to the
		 * superclass; currently V3, ordinal 3.
		 */
		public static Version curr()
		{
			return values()[values().length - 1];
		}
	}
	
	/**
	 * Ordinals are written as ints, so reordering or inserting constants changes the file format.
	 */
	private enum AnimType
	{
		XFORM,
		DOOR,
		BLOCKAGE,
		OBSCURATION,
		CAMERA,
		APPEARANCE_OP;
	}
	
	private static final int FLAGS = 0;

	private static final int DEFAULT_DATA_BLOCK_SIZE = 2000;
	private final ObjectTracker<IAnimSrc> d_geomTracker = new ObjectTracker<IAnimSrc>();
	private final InterleavedBlockWriter d_dataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_DATA_BLOCK_SIZE);
	
	public GeomVisWriter(String fileName)
	{
		super(fileName, Version.curr().ordinal(), FLAGS);
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// The block writer is final and restored by defaultReadObject; deserialize then lets it
		// re-establish its own state.
		d_dataBlockWriter.deserialize();
	}
	
	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException
	{
		// write the animated items that are not dynamic geometry
		IdentityHashSet dynamicSet = new IdentityHashSet(getDynamicGeom(kb));
		Collection<? extends IAnimSrc> animated = theUtil.filter(getAnimatedObjs(kb), Filters.reject(dynamicSet, IAnimSrc.class));
		stream.writeInt(animated.size());
		for (IAnimSrc geom : animated)
			writeGeomId(stream, geom);
		
		// The data block writer is initialized only here, once the header ids are written.
		d_dataBlockWriter.init();
	}
	
	private static boolean test(int val, int mask)
	{
		// True only when every bit of mask is set; for example test(3, 1) is true, test(2, 1) is
		// false.
		return (val & mask) == mask;
	}
	
	public static final int FILTER_ACCEPT_ANIMATED = 0x01;
	public static final int FILTER_ACCEPT_DYNAMIC = 0x02;
	public static final int FILTER_ACCEPT_ALL = 0x03;
	/**
	 * ANIMATED yields nodes with animation id >= 0, all blockages, security cameras and
	 * obscurations; DYNAMIC yields obscurations and appearance mods; obscurations are added once
	 * even for ALL; flags 0 yields nothing.
	 */
	public static Collection<? extends IAnimSrc> getGeom(KB kb, final int FILTER_FLAGS)
	{
		boolean acceptAnimated = test(FILTER_FLAGS, FILTER_ACCEPT_ANIMATED);
		boolean acceptDynamic = test(FILTER_FLAGS, FILTER_ACCEPT_DYNAMIC);
		List<Collection<? extends IAnimSrc>> allGeom = new ArrayList<Collection<? extends IAnimSrc>>();
		if (acceptAnimated)
		{
			allGeom.add(theUtil.filter(kb.getNodes(), new Predicate<ANode>()
					{
						@Override
						public boolean test(ANode t)
						{
							return t.getAnimationId() >= 0;
						}
			}));
			allGeom.add(kb.getBlockages());
			allGeom.add(theUtil.filter(kb.getCameras(), new Predicate<Camera>()
					{
						@Override
						public boolean test(Camera t)
						{
							return t.get(Camera.PROP_SECURITY).booleanValue();
						}
					}));
		}
		
		if (acceptAnimated || acceptDynamic)
		{
			allGeom.add(kb.getObscurations());
		}
		
		if (acceptDynamic)
		{
			allGeom.add(kb.getAppearanceMods());
		}
		
		return Collections.group(theUtil.toArray(allGeom, Collection.class));
	}
	
	public static Collection<? extends IAnimSrc> getAllObjs(KB kb)
	{
		return getGeom(kb, FILTER_ACCEPT_ALL);
	}
	
	public static Collection<? extends IAnimSrc> getAnimatedObjs(KB kb)
	{
		return getGeom(kb, FILTER_ACCEPT_ANIMATED);
	}
	
	public static Collection<? extends IAnimSrc> getDynamicGeom(KB kb)
	{
		return getGeom(kb, FILTER_ACCEPT_DYNAMIC);
	}
	
	public void writeFrame(KB kb, double time)
	{
		DataOutputStream stream = getStream();
		try
		{
			ArrayList<IAnimSrc> reused = new ArrayList<IAnimSrc>();
			ArrayList<IAnimSrc> removed = new ArrayList<IAnimSrc>();
			d_geomTracker.beginUpdate(getDynamicGeom(kb), reused, removed);
			writeCreationData(time, reused, removed);
			
			// write geometry
			long geomIx = getPos();
			writeGeomUpdate(stream, getAnimatedObjs(kb));
			
			writeFrameIx(time, geomIx);
			// Skipped if an IOException is thrown earlier, in which case the frame may be partly
			// written.
			d_geomTracker.endUpdate(removed);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void writeCreationData(double time, Collection<? extends IAnimSrc> created,
			Collection<? extends IAnimSrc> destroyed) throws IOException
	{
		// No data block is written for a frame with no changes.
		if (created.isEmpty() && destroyed.isEmpty())
			return;
		
		d_dataBlockWriter.beginWrite();
		DataOutputStream dataStream = new DataOutputStream(d_dataBlockWriter);
		
		// write placeholder flag and the time
		long placeHolderPos = d_dataBlockWriter.getPos();
		// Writes 0 first and overwrites it with 1 only after the whole record is in place, then
		// restores the write position so later data follows the record.
		dataStream.writeByte(0);
		dataStream.writeFloat((float)time);
		
		// write created geom
		writeGeomsAdded(dataStream, created);
		
		// write destroyed geometry
		writeGeomsRemoved(dataStream, destroyed);
		
		// write the true flag and then end the write
		long endingPos = d_dataBlockWriter.getPos();
		d_dataBlockWriter.setPos(placeHolderPos);
		dataStream.writeByte(1);
		d_dataBlockWriter.setPos(endingPos);
		d_dataBlockWriter.endWrite();
	}
	
	/** Use the enumerations above to write out the type of geometry */
	public static void writeGeomId(DataOutputStream stream, IAnimSrc item) throws IOException
	{
		if (item instanceof ANode)
		{
			final ANode n = (ANode)item;
			// Doors and other nodes share the animation id but differ in type, which decides the
			// payload writeGeomFrame writes.
			stream.writeInt((n.isDoor() ? AnimType.DOOR : AnimType.XFORM).ordinal());
			stream.writeInt(n.getAnimationId());
		}
		else if (item instanceof Blockage)
		{
			final Blockage b = (Blockage)item;
			stream.writeInt(AnimType.BLOCKAGE.ordinal());
			stream.writeInt(b.getId());
		}
		else if (item instanceof Obscuration)
		{
			final Obscuration o = (Obscuration)item;
			stream.writeInt(AnimType.OBSCURATION.ordinal());
			stream.writeInt(o.id);
		}
		else if (item instanceof Camera)
		{
			final Camera c = (Camera)item;
			stream.writeInt(AnimType.CAMERA.ordinal());
			stream.writeInt(c.getId());
		}
		else if (item instanceof AppearanceMod)
		{
			final AppearanceMod m = (AppearanceMod)item;
			stream.writeInt(AnimType.APPEARANCE_OP.ordinal());
			stream.writeInt(m.getId());
		}
		else
		{
			// With assertions disabled, an unrecognized item writes nothing here.
			assert false : "Unknown animation source: " + item.getClass().getSimpleName();
		}
	}
	
	public static void writeGeomUpdate(DataOutputStream stream, Collection<? extends IAnimSrc> items) throws IOException
	{
		stream.writeInt(items.size());
		for (IAnimSrc item : items)
			writeGeomFrame(stream, item);
	}
	
	/** Writes the id and the current frame state of an animated item. */
	protected static void writeGeomFrame(DataOutputStream stream, IAnimSrc item) throws IOException
	{
		// write geometry info
		writeGeomId(stream, item);
		// Payload after the id: door 1 byte (1 = open), other node offset then rotation as 7
		// floats, blockage active byte, obscuration active byte plus RGB bytes and density, camera
		// location, reference and up vectors, zoom and zoom location; appearance mods write
		// nothing more.
		if (item instanceof ANode)
		{
			final ANode n = (ANode)item;
			if (n.isDoor())
			{
				stream.writeByte(n.isClosed() ? 0 : 1);
			}
			else
			{
				final Vector3d offset = n.getAnimOffset();
				final Quat4d rot = n.getAnimRot();
				
				write(stream, offset);
				write(stream, rot);
			}
		}
		else if (item instanceof Blockage)
		{
			final Blockage b = (Blockage)item;
			stream.writeByte(b.isActive()?1:0);
		}
		else if (item instanceof Obscuration)
		{
			final Obscuration o = (Obscuration)item;
			stream.writeByte(o.active?1:0);
			final Color color = o.color;
			
			// writeByte keeps the low 8 bits, so 0 to 255 components are stored as unsigned bytes.
			stream.writeByte(color.getRed());
			stream.writeByte(color.getGreen());
			stream.writeByte(color.getBlue());
			
			stream.writeFloat((float)o.density);
		}
		else if (item instanceof Camera)
		{
			final Camera c = (Camera)item;
			write(stream, c.get(Camera.PROP_LOC));
			write(stream, c.get(Camera.PROP_REF));
			write(stream, c.get(Camera.PROP_UP));
			
			stream.writeFloat(c.get(Camera.PROP_ZOOM).floatValue());
			write(stream, c.get(Camera.PROP_ZOOM_LOC));
		}
	}
	
	private static void write(DataOutputStream stream, Tuple3d t) throws IOException
	{
		// Doubles are narrowed to float for every tuple written.
		stream.writeFloat((float)t.x);
		stream.writeFloat((float)t.y);
		stream.writeFloat((float)t.z);
	}
	
	private static void write(DataOutputStream stream, Tuple2d t) throws IOException
	{
		stream.writeFloat((float)t.x);
		stream.writeFloat((float)t.y);
	}
	
	private static void write(DataOutputStream stream, Quat4d q) throws IOException
	{
		stream.writeFloat((float)q.x);
		stream.writeFloat((float)q.y);
		stream.writeFloat((float)q.z);
		stream.writeFloat((float)q.w);
	}
	
	public static void writeGeomsAdded(DataOutputStream dataStream, Collection<? extends IAnimSrc> created) throws IOException
	{
		dataStream.writeInt(created.size());
		
		for (IAnimSrc geom : created)
			writeGeomDesc(dataStream, geom);
	}
	
	public static void writeGeomDesc(DataOutputStream stream, IAnimSrc src) throws IOException
	{
		writeGeomId(stream, src);
		if (src instanceof Obscuration)
			writeGeomDesc(stream, (Obscuration)src);
		
		else if (src instanceof AppearanceMod)
			writeGeomDesc(stream, (AppearanceMod)src);
	}
	
	private static void writeGeomDesc(DataOutputStream stream, Obscuration o) throws IOException
	{
		// writeChars writes two bytes per char and no length, so a zero char marks the end of the
		// name.
		stream.writeChars(o.floorName);
		stream.writeChar(0);
		
		float[] color = new float[3];
		// Unlike the frame record's 0 to 255 bytes, this record writes the colour as floats in the
		// 0 to 1 range.
		o.color.getColorComponents(color);
		stream.writeFloat(color[0]);
		stream.writeFloat(color[1]);
		stream.writeFloat(color[2]);
		
		stream.writeFloat((float)o.density);
	}
	
	private static void writeGeomDesc(DataOutputStream stream, AppearanceMod m) throws IOException
	{
		stream.writeInt(m.type.ordinal());
		
		// A sphere region writes tag 0, centre and radius; any other region writes only tag -1.
		if (m.region instanceof Sphere)
		{
			final Sphere s = (Sphere)m.region;
			
			stream.writeInt(0);
			write(stream, s.center);
			stream.writeFloat((float)s.radius);
		}
		else
		{
			stream.writeInt(-1);
		}
	}
	
	public static void writeGeomsRemoved(DataOutputStream dataStream, Collection<? extends IAnimSrc> destroyed) throws IOException
	{
		// write destroyed geometry		
		dataStream.writeInt(destroyed.size());
		for (IAnimSrc geom : destroyed)
			writeGeomId(dataStream, geom);
	}
}
