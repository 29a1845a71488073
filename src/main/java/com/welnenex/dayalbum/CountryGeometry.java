/*
 * Loads region outlines from a binary stream once and answers point lookups against them. The
 * constructor reads a header marker that decides how region codes are stored. It then reads each
 * region's bounding box and polygons, and each polygon has its own box and rings of interleaved
 * x,y doubles. country tests a longitude and latitude against region boxes first, then polygon
 * boxes, then the first ring as the outer edge and later rings as holes.
 */
package com.welnenex.dayalbum;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class CountryGeometry {
    final Region[] regions;

    CountryGeometry(InputStream stream) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(stream, 65536))) {
            int marker = data.readInt();
            // Only these two markers are accepted. One stores each code as a modified-UTF string,
            // the other as exactly two single-byte characters. Any other marker fails the load.
            boolean longCodes = marker == 0x44415231;
            boolean twoLetterCodes = marker == 0x44414331;
            if (!longCodes && !twoLetterCodes) throw new IOException("Invalid country data");
            regions = new Region[data.readInt()];
            for (int r = 0; r < regions.length; r++) {
                Region region = new Region();
                region.code = longCodes ? data.readUTF() : "" + (char) data.readUnsignedByte() + (char) data.readUnsignedByte();
                region.bounds = values(data, 4);
                region.polygons = new Polygon[data.readInt()];
                for (int p = 0; p < region.polygons.length; p++) {
                    Polygon polygon = new Polygon();
                    polygon.bounds = values(data, 4);
                    polygon.rings = new double[data.readInt()][];
                    // Each ring is preceded by its own count of doubles, so a ring of n points
                    // stores 2n values.
                    for (int ring = 0; ring < polygon.rings.length; ring++) polygon.rings[ring] = values(data, data.readInt());
                    region.polygons[p] = polygon;
                }
                regions[r] = region;
            }
        }
    }

    static double[] values(DataInputStream data, int count) throws IOException {
        double[] values = new double[count];
        for (int i = 0; i < values.length; i++) values[i] = data.readDouble();
        return values;
    }

    /**
     * Returns null for non-finite or out-of-range coordinates, or when no polygon contains the
     * point. Regions are checked in file order, so where areas overlap the earliest region wins.
     */
    String country(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || latitude < -90 || latitude > 90
                || longitude < -180 || longitude > 180) return null;
        for (Region region : regions) {
            if (!inside(region.bounds, longitude, latitude)) continue;
            for (Polygon polygon : region.polygons) {
                if (!inside(polygon.bounds, longitude, latitude) || polygon.rings.length == 0
                        || !ring(polygon.rings[0], longitude, latitude)) continue;
                boolean hole = false;
                // A point inside the outer ring and also inside any later ring lies in a hole.
                // That polygon is skipped, but other polygons or regions may still match.
                for (int i = 1; i < polygon.rings.length; i++) if (ring(polygon.rings[i], longitude, latitude)) { hole = true; break; }
                if (!hole) return region.code;
            }
        }
        return null;
    }

    static boolean inside(double[] bounds, double x, double y) {
        // Bounds are minX, minY, maxX, maxY with inclusive edges. An array of any other length
        // never matches.
        return bounds.length == 4 && x >= bounds[0] && y >= bounds[1] && x <= bounds[2] && y <= bounds[3];
    }

    static boolean ring(double[] ring, double x, double y) {
        boolean inside = false;
        // This is even-odd ray casting. j starts at the last point, so the first edge closes the
        // ring from the last point back to the first. Each edge that straddles y and crosses to
        // the right of x flips the result. For example, in the square from 0 to 2 the point (1,1)
        // crosses only the x=2 edge, so it is inside. Horizontal edges never straddle y, so the
        // division never hits zero.
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
            double xi = ring[i], yi = ring[i + 1], xj = ring[j], yj = ring[j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    static final class Region {
        String code;
        double[] bounds;
        Polygon[] polygons;
    }

    static final class Polygon {
        double[] bounds;
        double[][] rings;
    }
}
