/*
 * Builds occupants one at a time by snapping each requested position onto the mesh, then hands
 * them all to kb in insertion order through finish.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoal;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class OccAdder {
	private final List<Occupant> d_occs = new ArrayList<>();
	private final Mesh d_mesh;
	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}
	/**
	 * A position that projects to no triangle is reported on stderr and gives null without using
	 * an id, so ids stay 0, 1, 2 and so on in add order.
	 */
	public Occupant add(String name, String modelid, List<IGoal> goals, Point3d pos) {
		TriPoint t = d_mesh.projectToMesh(pos);
		if(t == null || t.tri == null) {
			System.err.println(String.format("Invalid occupant, \"%s\", being added to simulation at location %s.", name, pos.toString()));
			return null;
		}
		Occupant occ = new Occupant(d_occs.size(), name, modelid, goals, t.tri, t.p);
		d_occs.add(occ);
		return occ;
	}
	public void finish(KB kb) {
		for(Occupant occ:d_occs) kb.addOcc(occ);
	}
}
