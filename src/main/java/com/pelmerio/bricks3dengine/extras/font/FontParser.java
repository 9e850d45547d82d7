/*
 * Reads a TrueType font file from the app's assets into a Font. parse walks the table directory
 * once, reading header values straight away and recording the offsets of hmtx, glyf and loca.
 * Glyphs are built only after that loop, because loca needs the glyph count from maxp and the
 * offset format from head, and advance widths need the glyph array. parseGlyph reads outlines,
 * parseGlyfTable resolves composite glyphs in a second pass, and parseCmapTable builds the
 * character map from a Windows format 4 subtable. Any exception is printed and makes parse return
 * null.
 */
package com.pelmerio.bricks3dengine.extras.font;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.DataArrayInputStream;
import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.core.StreamUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FontParser {

    public static Font parse(Context context, String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            byte[] data = StreamUtils.copyToByteArray(inputStream);
            DataArrayInputStream stream = new DataArrayInputStream(data);

            // Offset table.
            int numTables = stream.position(4).readUnsignedShort();

            Font font = new Font();
            // The offset table is 12 bytes long, with numTables at byte 4, so the first 16-byte
            // table record starts here.
            int directoryOffset = 12;
            boolean isLocaShortFormat = false;
            int glyphCount = 0;
            int locaTableOffset = 0;
            int glyphTableOffset = 0;
            int metricsTableOffset = 0;

            // Table Directory.
            for (int i = 0; i < numTables; i++) {
                String tag = stream.position(directoryOffset).readString(4);
                // Each record holds tag, checksum, offset and length; the offset sits at byte 8 of
                // the record and counts from the start of the file.
                int offset = (int) stream.position(directoryOffset + 8).readUnsignedInt();

                switch (tag) {
                    case "name":
                        parseNameTable(stream, offset, font);
                        break;
                    case "cmap":
                        font.glyphIndices = parseCmapTable(stream, offset);
                        break;
                    case "head":
                        // unitsPerEm is at byte 18 of head; the value at byte 50 selects the loca
                        // format, with 0 meaning short offsets.
                        font.unitsPerEm = stream.position(offset + 18).readUnsignedShort();
                        isLocaShortFormat = stream.position(offset + 50).readShort() == 0;
                        break;
                    case "hhea":
                        // hhea gives the ascender at byte 4, the descender at byte 6 and the
                        // number of advance-width records at byte 34.
                        font.ascender = stream.position(offset + 4).readShort();
                        font.descender = stream.position(offset + 6).readShort();
                        font.numberOfHMetrics = stream.position(offset + 34).readShort();
                        break;
                    case "hmtx":
                        metricsTableOffset = offset;
                        break;
                    case "maxp":
                        // maxp stores the glyph count at byte 4.
                        glyphCount = stream.position(offset + 4).readUnsignedShort();
                        break;
                    case "glyf":
                        glyphTableOffset = offset;
                        break;
                    case "loca":
                        locaTableOffset = offset;
                        break;
                }

                directoryOffset += 16;
            }

            // Runs after the directory loop so glyphCount and the loca format are known whatever
            // order the tables appear in.
            int[] locaTable = parseLocaTable(stream, locaTableOffset, glyphCount, isLocaShortFormat);
            font.glyphs = parseGlyfTable(stream, glyphTableOffset, locaTable);

            // Needs font.glyphs already filled, since each width is stored on its glyph.
            parseHmtxTable(stream, metricsTableOffset, font.numberOfHMetrics, glyphCount, font.glyphs);

            return font;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns new points and leaves the source glyph's points unchanged, so one glyph can feed
     * several composites. Each point maps to x' = xScale*x + scale01*y + dx and y' = scale10*x +
     * yScale*y + dy, truncated to short. Example: xScale 1, yScale -1 and dx 100 turn (10, 20)
     * into (110, -20).
     */
    private static ArrayList<GlyphPoint> transformPoints(ArrayList<GlyphPoint> points, GlyphComponent component) {
        ArrayList<GlyphPoint> transformedPoints = new ArrayList<>();

        for (GlyphPoint point : points) {
            GlyphPoint transformedPoint = new GlyphPoint();
            transformedPoint.x = (short) (component.xScale * point.x + component.scale01 * point.y + component.dx);
            transformedPoint.y = (short) (component.scale10 * point.x + component.yScale * point.y + component.dy);
            transformedPoint.onCurve = point.onCurve;
            transformedPoint.lastPointOfContour = point.lastPointOfContour;
            transformedPoints.add(transformedPoint);
        }

        return transformedPoints;
    }

    /**
     * Decodes one coordinate, stored as a delta from the previous point, and returns the new
     * absolute value. With deltaMask set, one unsigned byte follows and signMask chooses its sign.
     * Without deltaMask, signMask means no change and nothing is read; otherwise a signed 16-bit
     * delta follows. Example for x (masks 2 and 16): from a previous value of 100, flags 0x12 with
     * byte 5 give 105, and flags 0x02 with byte 5 give 95.
     */
    private static short parseGlyphCoordinate(DataArrayInputStream stream,
                                              int flags,
                                              short point,
                                              int deltaMask,
                                              int signMask) {
        short value;

        if ((flags & deltaMask) != 0) {
            value = (short) stream.readUnsignedByte();
            if ((flags & signMask) == 0) {
                value = (short) -value;
            }
        } else {
            if ((flags & signMask) != 0) {
                // Same as the previous coordinate.
                return point;
            }
            value = stream.readShort();
        }

        point += value;
        return point;
    }

    /**
     * Keeps the full font name, name id 4, decoded as UTF-16 big-endian. Each 12-byte record is
     * platform, encoding, language, name id, length and offset. String offsets count from the
     * storage area whose start is at byte 4 of the table. When several records have id 4, the last
     * one read wins.
     */
    private static void parseNameTable(DataArrayInputStream stream,
                                       int offset,
                                       Font font) {
        stream.position(offset + 2);

        int count = stream.readUnsignedShort();
        int stringOffset = offset + stream.readUnsignedShort();

        font.fullName = "";

        int recordOffset = stream.position();

        for (int i = 0; i < count; i++) {
            stream.position(recordOffset);
            stream.skip(6);

            int nameId = stream.readUnsignedShort();
            int length = stream.readUnsignedShort();
            int stringValueOffset = stream.readUnsignedShort();

            // Saved before jumping to the string data so the next iteration resumes at the
            // following record.
            recordOffset = stream.position();

            stream.position(stringOffset + stringValueOffset);

            if (nameId == 4) {
                // Full font name.
                font.fullName = stream.readString(length, StandardCharsets.UTF_16BE);
            }
        }

    }

    /**
     * Reads glyphCount + 1 offsets so glyph i spans locaTable[i] to locaTable[i + 1] within glyf.
     * Short-format entries store half the byte offset and are doubled: a stored 40 means byte 80.
     */
    private static int[] parseLocaTable(DataArrayInputStream stream,
                                        int offset,
                                        int glyphCount,
                                        boolean isShortFormat) {
        stream.position(offset);

        int[] locaTable = new int[glyphCount + 1];

        for (int i = 0, count = locaTable.length; i < count; i++) {
            int glyphOffset;

            if (isShortFormat) {
                glyphOffset = stream.readUnsignedShort();
            } else {
                glyphOffset = (int) stream.readUnsignedInt();
            }

            if (isShortFormat) {
                glyphOffset *= 2;
            }

            locaTable[i] = glyphOffset;
        }

        return locaTable;
    }

    private static Glyph[] parseGlyfTable(DataArrayInputStream stream,
                                          int offset,
                                          int[] locaTable) {
        Glyph[] glyphs = new Glyph[locaTable.length - 1];

        for (int i = 0; i < locaTable.length - 1; i++) {
            // Equal start and end offsets mean no outline data, so that glyph gets an empty Glyph.
            if (locaTable[i] != locaTable[i + 1]) {
                glyphs[i] = parseGlyph(stream, offset + locaTable[i]);
            } else {
                glyphs[i] = new Glyph();
            }
        }

        // Compound glyphs: Second loop.
        for (int i = 0, m = glyphs.length; i < m; i++) {
            // Components are resolved after every glyph is parsed, so a component may name any
            // glyph index. Each referenced glyph's points are transformed and appended to the
            // composite's own list, and components is then set to null.
            Glyph glyph = glyphs[i];
            if (glyph.composite) {
                for (GlyphComponent component : glyph.components) {
                    Glyph referencedGlyph = glyphs[component.glyphIndex];
                    if (!referencedGlyph.points.isEmpty()) {
                        glyph.points.addAll(transformPoints(referencedGlyph.points, component));
                    }
                }

                glyph.components = null;
            }
        }

        return glyphs;
    }

    /**
     * Reads the contour count and bounding box, then a simple outline when the count is positive
     * or a component list when it is negative. A zero count leaves the glyph with only its bounds.
     */
    private static Glyph parseGlyph(DataArrayInputStream stream,
                                    int offset) {
        stream.position(offset);

        Glyph glyph = new Glyph();
        short numberOfContours = stream.readShort();
        glyph.xMin = stream.readShort();
        glyph.yMin = stream.readShort();
        glyph.xMax = stream.readShort();
        glyph.yMax = stream.readShort();

        if (numberOfContours > 0) {
            // Simple glyphs.
            int[] endPtsOfCountours = new int[numberOfContours];

            for (int i = 0; i < numberOfContours; i++) {
                endPtsOfCountours[i] = stream.readUnsignedShort();
            }

            stream.skip(stream.readUnsignedShort()); // Skip instructions.

            // End indexes are inclusive, so the point count is the last end plus one: ends [3, 7]
            // give 8 points, in contours 0-3 and 4-7.
            int numPoints = endPtsOfCountours[numberOfContours - 1] + 1;
            byte[] flags = new byte[numPoints];

            for (int i = 0; i < numPoints; i++) {
                flags[i] = (byte) stream.readUnsignedByte();

                // Repeat flag.
                if ((flags[i] & 8) != 0) {
                    // Flag bit 8 means the next byte says how many more times this flag repeats;
                    // the copies are written ahead and i skips past them.
                    int repeat = stream.readUnsignedByte();

                    for (int j = 1; j <= repeat; j++) {
                        flags[i + j] = flags[i];
                    }
                    i += repeat;
                }
            }

            for (int i = 0; i < numPoints; i++) {
                GlyphPoint point = new GlyphPoint();
                // On-curve flag.
                point.onCurve = (flags[i] & 1) != 0;
                // Marks the points that close a contour; Glyph.getContours splits the outline on
                // this.
                point.lastPointOfContour = ArrayUtils.contains(endPtsOfCountours, i);
                glyph.points.add(point);
            }

            // X coordinates: short vector flag 2, same/positive flag 16.
            short x = 0;
            // All x values come before all y values; each run starts from 0 and accumulates every
            // point's delta on the previous one.
            for (int i = 0; i < numPoints; i++) {
                GlyphPoint point = glyph.points.get(i);
                point.x = parseGlyphCoordinate(stream, flags[i], x, 2, 16);
                x = point.x;
            }

            // Y coordinates: short vector flag 4, same/positive flag 32.
            short y = 0;
            for (int i = 0; i < numPoints; i++) {
                GlyphPoint point = glyph.points.get(i);
                point.y = parseGlyphCoordinate(stream, flags[i], y, 4, 32);
                y = point.y;
            }
        } else if (numberOfContours != 0) {
            // Composite glyphs.
            glyph.composite = true;

            int componentFlags;

            do {
                GlyphComponent component = new GlyphComponent();

                // Each component record is flags, glyph index, offset arguments, then an optional
                // transform.
                componentFlags = stream.readUnsignedShort();

                component.glyphIndex = stream.readUnsignedShort();

                // Arguments are words.
                if ((componentFlags & 1) != 0) {
                    // Flag 1 chooses signed 16-bit arguments; otherwise they are signed bytes.
                    component.dx = stream.readShort();
                    component.dy = stream.readShort();
                } else {
                    component.dx = (short) stream.readByte();
                    component.dy = (short) stream.readByte();
                }

                // Flags 8, 0x40 and 0x80 pick a uniform, per-axis or full two-by-two transform in
                // 2.14 fixed point; with none set, the field defaults keep scale 1 and no shear.
                if ((componentFlags & 8) != 0) {
                    // Uniform scale.
                    component.xScale = component.yScale = stream.readF2Dot14();
                } else if ((componentFlags & 0x40) != 0) {
                    // Separate x and y scale.
                    component.xScale = stream.readF2Dot14();
                    component.yScale = stream.readF2Dot14();
                } else if ((componentFlags & 0x80) != 0) {
                    // Two by two transformation.
                    component.xScale = stream.readF2Dot14();
                    component.scale01 = stream.readF2Dot14();
                    component.scale10 = stream.readF2Dot14();
                    component.yScale = stream.readF2Dot14();
                }

                // Only composite glyphs get a component list.
                if (glyph.components == null) {
                    glyph.components = new ArrayList<>();
                }

                glyph.components.add(component);
            } while ((componentFlags & 0x20) != 0); // More components follow.
        }

        return glyph;
    }

    /**
     * Stores an advance width on each glyph. The first numberOfHMetrics entries are 4 bytes each,
     * the width followed by the left side bearing. Later glyphs have no entry and reuse the last
     * width read. Example: with 3 metrics and 5 glyphs, glyphs 3 and 4 take glyph 2's width.
     */
    private static void parseHmtxTable(DataArrayInputStream stream,
                                       int offset,
                                       int numberOfHMetrics,
                                       int glyphCount,
                                       Glyph[] glyphs) {
        stream.position(offset);

        int advanceWidth = 0;

        for (int i = 0; i < glyphCount; i++) {
            if (i < numberOfHMetrics) {
                advanceWidth = stream.readUnsignedShort();
                stream.skip(2); // leftSideBearing
            }

            glyphs[i].advanceWidth = advanceWidth;
        }
    }

    /**
     * Picks the first encoding record for platform 3 with encoding 1 or 0 and reads its subtable
     * as format 4. That layout is a segment count followed by parallel arrays, each segCount
     * entries long: end codes, a 2-byte pad, then start codes, id deltas and range offsets.
     */
    private static SparseIntArray parseCmapTable(DataArrayInputStream stream, int offset) {
        int numberTables = stream.position(offset + 2).readUnsignedShort();

        int index = -1;

        for (int i = 0; i < numberTables; i++) {
            // Encoding records are 8 bytes each after the 4-byte cmap header; the subtable offset
            // is at byte 4 of a record and counts from the cmap start.
            int recordOffset = offset + 4 + (8 * i);

            int platformId = stream.position(recordOffset).readUnsignedShort();
            int encodingId = stream.position(recordOffset + 2).readUnsignedShort();

            if (platformId == 3 && (encodingId == 1 || encodingId == 0)) {
                // Windows platform, encoding 1 or 0.
                index = (int) stream.position(recordOffset + 4).readUnsignedInt();
                break;
            }
        }

        int cmapIndex = offset + index;
        stream.position(cmapIndex);

        stream.skip(6); // format, length, language

        // segCount = segCountX2 / 2
        int segCount = stream.readUnsignedShort() >> 1;

        stream.skip(6); // searchRange, entrySelector, rangeShift

        // Four separate readers walk the parallel arrays in step, one entry per segment.
        DataArrayInputStream endCode = new DataArrayInputStream(stream, cmapIndex + 14);
        DataArrayInputStream startCode = new DataArrayInputStream(stream, cmapIndex + 16 + (segCount * 2));
        DataArrayInputStream idDelta = new DataArrayInputStream(stream, cmapIndex + 16 + (segCount * 4));
        DataArrayInputStream idRangeOffset = new DataArrayInputStream(stream, cmapIndex + 16 + (segCount * 6));

        SparseIntArray glyphIndices = new SparseIntArray();

        // The loop stops before the last segment, which in format 4 is the terminating segment
        // ending at 0xFFFF.
        for (int i = 0; i < segCount - 1; i++) {
            int end = endCode.readUnsignedShort();
            int begin = startCode.readUnsignedShort();
            short delta = idDelta.readShort();
            int rangeOffset = idRangeOffset.readUnsignedShort();
            int glyphIdAddress;

            for (int c = begin; c <= end; c++) {
                // A non-zero range offset means glyph ids come from the glyph id array instead of
                // code plus delta.
                if (rangeOffset != 0) {
                    // * 2: Because glyph ids are 16-bit integers.
                    glyphIdAddress = idRangeOffset.position() - 2 + rangeOffset + ((c - begin) * 2);

                    // The range offset counts from the idRangeOffset entry just read, hence the 2
                    // subtracted from the reader's position, and each code steps one 16-bit id
                    // further. Example: offset 8 and the third code of the segment address 12
                    // bytes past that entry.
                    int glyphIndex = stream.position(glyphIdAddress).readUnsignedShort();

                    // Glyph 0 stays 0, the missing glyph; other ids get the delta added modulo
                    // 65536.
                    if (glyphIndex != 0) {
                        glyphIndex += delta;
                        // Mod 65536 is equal '& 0xFFFF'.
                        glyphIndex = glyphIndex & 0xFFFF;
                    }

                    glyphIndices.put(c, glyphIndex);
                } else {
                    // Example: code 65 with delta -29 maps to glyph 36; code 0xFFF0 with delta
                    // 0x20 wraps to 0x10.
                    int glyphIndex = c + delta;
                    // Mod 65536 is equal '& 0xFFFF'.
                    glyphIndex = glyphIndex & 0xFFFF;
                    glyphIndices.put(c, glyphIndex);
                }
            }
        }

        return glyphIndices;
    }

}
