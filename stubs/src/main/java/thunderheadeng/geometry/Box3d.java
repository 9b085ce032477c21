/* Stand-in for thunderheadeng.geometry.Box3d (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * A six-sided box (e.g. a frustum) given by its 8 corners: corners 0-3 go round one end face,
 * corners 4-7 round the other end face in the same order (corner i+4 is opposite corner i).
 */
public class Box3d {
	private final Point3d[] d_pts = new Point3d[8];

	public Box3d(Point3d[] corners) {
		if (corners.length != 8)
			throw new IllegalArgumentException("Box3d needs 8 corners, got " + corners.length);
		for (int i = 0; i < 8; i++)
			d_pts[i] = new Point3d(corners[i]);
	}

	/** The 6 faces, 4 corners each in order round the face (the two end faces, then the four sides). */
	public Point3d[][] getFaces() {
		int[][] idx = {
				{ 3, 2, 1, 0 },
				{ 4, 5, 6, 7 },
				{ 0, 1, 5, 4 },
				{ 1, 2, 6, 5 },
				{ 2, 3, 7, 6 },
				{ 3, 0, 4, 7 },
		};
		Point3d[][] faces = new Point3d[6][4];
		for (int f = 0; f < 6; f++)
			for (int c = 0; c < 4; c++)
				faces[f][c] = new Point3d(d_pts[idx[f][c]]);
		return faces;
	}
}
