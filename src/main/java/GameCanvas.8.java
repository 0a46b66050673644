import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] pairTable = {3, 4};
    static Graphics graphics = null;
    private static byte[] byteTable;
    static int gameMode;
    private static boolean animLooping;
    static int focalLength;
    private static int cameraHeight;
    private static int trackAngle;
    private static int cameraPitch;
    private static int currentSegment;
    private static int cameraDepth;
    private static int cameraX;
    private static int heightOffset;
    static int horizonY;
    private static Image backImage;
    private static Sprite skylineSprite;
    private static int backScroll;
    private static int backTop;
    private static int skylineX;
    private static int skylineY;
    private static int baseHeight;
    private static int skyColor;
    private static int horizonColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[][] roadStrips;
    private static int roadColorEven;
    private static int roadColorOdd;
    static int roadHalfWidth;
    static int trackCounter;
    private static int speedLineColor;
    private static int speedLineAltColor;
    private static int floorColor;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int trackState;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentLanes;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    private static int[] sideOffsets;
    private static int[][] sideColors;
    private static byte[] sideFlags;
    static int[] segmentExtras;
    /**
     * Each entry has the object type in bits 12-15, a mirror flag in 0x800 and a shape or barrier
     * index in the low 11 bits. Zero means no object.
     */
    static short[] segmentObjects;
    /**
     * Bits 6-7 select the side style. The low bits select wall sides or the roadside set. 0x20
     * ends a run and 0x10 marks a tunnel entrance.
     */
    static byte[] segmentFlags;
    private static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    static int[] sliceDirX;
    static int[] sliceDirZ;
    static int[] sliceDirY;
    private static int[] sliceScales;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] frontBodyCounts;
    private static Body[][] frontBodies;
    private static short[] backBodyCounts;
    private static Body[][] backBodies;
    private static int drawnTop;
    private static int[] sliceScreenX;
    private static int[] sliceScreenY;
    private static int[] sliceScreenWidth;
    private static int barrierGap;
    private static int barrierShadeFront;
    private static int barrierShadeDark;
    private static int barrierShadeLight;
    private static int[] barrierColors;
    private static short[] barrierWidths;
    private static short[] barrierHeights;
    private static int tunnelSideColorEven;
    private static int tunnelTopColorEven;
    private static int tunnelSideColorOdd;
    private static int tunnelTopColorOdd;
    private static int tunnelEntranceColor;
    private static int tunnelEntranceWidth;
    private static int tunnelEntranceRise;
    private static int tunnelHeight;
    private static int wallColorEven;
    private static int wallColorOdd;
    static Body player;
    static Body opponentA;
    static Body opponentB;
    private static int[][] speedLines;
    private static int speedLineShift;
    private static int screenOffsetX;
    private static int screenOffsetY;
    static boolean crashed;
    private static int greenMarkSegment;
    private static int redMarkSegment;
    private static boolean showOpponentB;
    static boolean showOpponentA;
    private static int courseType;

    // Projects the next six track slices, fills the road, walls and roadside from near to far,
    // then draws the background, the cars, the scenery objects and the speed lines.
    private static void renderTrack() {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int seg = currentSegment;
        int angle = trackAngle;
        int slope = segmentSlopes[seg] - cameraPitch;
        int x = -cameraX;
        int z = -cameraDepth;
        int cameraY = -cameraHeight;
        // The sine table wraps at 2048 (mask 0x7ff), so a full turn is 2048 units and 512 - a
        // gives the cosine; products are shifted right by 12. The player's offset into its segment
        // is scaled by the cosine of that segment's slope to get the camera bounce.
        int bounce = player.segmentOffset * FixedMath.sinTable[512 - (segmentSlopes[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != currentSegment) {
            // When the camera segment is not the player's, one whole segment's rise is added.
            // Cosine << 10 >> 12 is a quarter of the cosine, the same dirY >> 2 step each slice
            // takes. For example, a cosine of 4096 adds 1024.
            bounce += FixedMath.sinTable[512 - (segmentSlopes[currentSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = cameraY - (bounce + heightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int n;
        // Six slices are projected, one segment each. After the loop n is 6, so every slice array
        // needs at least 7 entries.
        for (n = 0; n < 6; n++) {
            frontBodyCounts[n] = 0;
            backBodyCounts[n] = 0;
            int dirX = -FixedMath.sinTable[512 - angle & 0x7ff];
            dirZ = FixedMath.sinTable[angle & 0x7ff] * FixedMath.sinTable[slope & 0x7ff] >> 12;
            short dirY = FixedMath.sinTable[512 - slope & 0x7ff];
            sliceSegments[n] = seg;
            sliceX[n] = x;
            sliceZ[n] = z;
            sliceY[n] = y;
            sliceDirX[n] = dirX;
            sliceDirZ[n] = dirZ;
            sliceDirY[n] = dirY;
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = y;
            x += dirX >> 2;
            z += dirZ >> 2;
            y += dirY >> 2;
            endX = x - roadHalfWidth;
            endZ = z;
            endY = y;
            sliceScreenWidth[n] = 0;
            sliceScales[n] = 0;
            // Slices whose far end is nearer than z = 500 keep width and scale 0, and every later
            // pass skips them.
            if (endZ >= 500) {
                // clip the slice start against the near plane
                if (prevZ < 500) {
                    // Linear interpolation to the near plane at z = 500. For example, with prevZ
                    // 300 and endZ 700 the start moves halfway toward the end.
                    prevX = (endX - prevX) * (500 - prevZ) / (endZ - prevZ) + prevX;
                    prevY = (endY - prevY) * (500 - prevZ) / (endZ - prevZ) + prevY;
                    prevZ = 500;
                }
                // The perspective scale is focalLength / z with 12 fractional bits. X is centred
                // on 160 of the 320-pixel screen, and Y is measured up from horizonY.
                int scale = (focalLength << 12) / prevZ;
                int screenY = horizonY - (prevY * scale >> 12);
                int screenX = 160 + (prevX * scale >> 12);
                int screenW = roadWidth * scale >> 12;
                // Rounds up to an even row because the road is drawn two rows at a time. For
                // example, 37 becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // The minimum width of 22 keeps the strip index (width - 22) >> 3 from going
                // negative.
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 620) {
                    int excess = screenW - 620;
                    // When the road is wider than 620, half the excess centres the strip. The
                    // other part of the excess follows the camera's side position over the full
                    // road width. For example, with an excess of 100 and cameraX 0, screenX moves
                    // by 50. A zero roadHalfWidth would divide by zero.
                    screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    screenW = 620;
                }
                sliceScreenX[n] = screenX;
                sliceScreenY[n] = evenY;
                sliceScreenWidth[n] = screenW;
                sliceScales[n] = scale;
            }
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            angle += segmentCurves[seg];
            slope = segmentSlopes[seg] - cameraPitch;
        }
        sliceScreenWidth[n] = 0;
        sliceScales[n] = 0;
        // The far end of the last slice is projected only when it is past the near plane and the
        // road still heads away (dirZ > 0). Otherwise slice 6 keeps width 0 and slice 5 is not
        // filled.
        if (endZ >= 500 && dirZ > 0) {
            int scale = (focalLength << 12) / endZ;
            int screenY = horizonY - (endY * scale >> 12);
            int screenX = 160 + (endX * scale >> 12);
            int screenW = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            sliceX[n] = x;
            sliceZ[n] = z;
            sliceY[n] = y;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            sliceScreenX[n] = screenX;
            sliceScreenY[n] = evenY;
            sliceScreenWidth[n] = screenW;
            sliceScales[n] = scale;
        }
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int continuing = 0;
        int wallLeft = 0;
        int wallRight = 0;
        int drawSeg = currentSegment;
        drawnTop = 240;
        int clipBottom = 240;
        int clipLeft = 0 - screenOffsetX;
        int clipWidth = 320;
        int clipRight = clipLeft + 320;
        graphics.setColor(16711680);
        resetClip();
        for (int slice = 0; slice < 6; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // A slice is drawn only when both its ends projected. Index slice + 1 reaches 6, the
            // extra end point set above.
            if (sliceScreenWidth[slice] != 0 && sliceScreenWidth[slice + 1] != 0) {
                clipBottoms[slice] = clipBottom;
                clipLefts[slice] = clipLeft;
                clipWidths[slice] = clipWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearW = sliceScreenWidth[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farW = sliceScreenWidth[slice + 1];
                // segmentLanes bits 2-3 count lanes closed on the left and bits 4-5 count lanes
                // closed on the right.
                int leftLanes = segmentLanes[drawSeg] >> 2 & 3;
                int rightLanes = segmentLanes[drawSeg] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    // Each closed lane removes one laneCount-th of the width. For example, with
                    // nearW 300, three lanes and one closed on the left, the road starts 100
                    // pixels in and is 200 wide.
                    int laneNearW = nearW / laneCount;
                    int laneFarW = farW / laneCount;
                    int cutNear = laneNearW * leftLanes;
                    int cutFar = laneFarW * leftLanes;
                    roadNearX = nearX + cutNear;
                    roadNearW = nearW - (cutNear + laneNearW * rightLanes);
                    roadFarX = farX + cutFar;
                    roadFarW = farW - (cutFar + laneFarW * rightLanes);
                }
                // A change in closed lanes restarts any wall or side run, so its start edges are
                // read again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    continuing = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentFlags[drawSeg];
                if (nearY >= 0 && farY <= 240) {
                    int depth;
                    int fog;
                    // Fog runs linearly from 0 at fogStart to 256 at depth 6144. For example, with
                    // fogStart 2048 and depth 4096, fog is (2048 << 8) / 4096 = 128.
                    if ((depth = sliceZ[slice]) > fogStart) {
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Bits 6-7 of the segment flags pick the side style: 0x80 full walls, 0x40
                    // sloped strips, 0xC0 tunnel. The low bits and bits 4-5 carry details for each
                    // style.
                    if ((flags & 0xc0) == 128) {
                        // full-height side walls
                        if (continuing == 0) {
                            // Bit 0 puts a wall on the left and bit 1 on the right. They are read
                            // only at the start of a run and kept while continuing is 1.
                            wallLeft = (flags & 1) != 0 ? 1 : 0;
                            wallRight = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (drawSeg & 1) == 0 ? wallColorEven : wallColorOdd;
                        int color = blendColor(fogColor, wallColor, fog);
                        graphics.setColor(color);
                        // Walls run from the top of the screen down to the highest road row drawn
                        // so far.
                        int wallHeight = drawnTop;
                        if (wallLeft != 0) {
                            int outer;
                            int inner;
                            if (roadNearX < roadFarX) {
                                outer = roadNearX;
                                inner = roadFarX;
                            } else {
                                outer = roadFarX;
                                inner = roadNearX;
                                // When the road edge moves left with distance, the nearer edge
                                // hides the rest, so this slice's own window starts at it. Its
                                // right edge stays where it was. For example, left 0 and width 320
                                // with inner 40 become left 40 and width 280.
                                if (roadNearX > clipLeft) {
                                    clipWidths[slice] += clipLefts[slice] - inner;
                                    clipLefts[slice] = inner;
                                }
                            }
                            if (inner > clipRight) {
                                inner = clipRight;
                            }
                            if (inner > clipLeft) {
                                // A newly started wall, or one in the nearest slice, reaches the
                                // screen edge. A continuing wall starts from the previous outer
                                // edge.
                                if (continuing == 0 || slice == 0) {
                                    outer = 0 - screenOffsetX;
                                }
                                if (outer < clipLeft) {
                                    outer = clipLeft;
                                }
                                graphics.fillRect(outer, 0, inner - outer, wallHeight);
                                // Farther slices are clipped to the right of this wall. The right
                                // edge of the running window stays fixed.
                                clipWidth += clipLeft - inner;
                                clipLeft = inner;
                            }
                            leftDone = 1;
                        }
                        if (wallRight != 0) {
                            int outer = roadNearX + roadNearW;
                            int inner;
                            if ((inner = roadFarX + roadFarW) > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < clipRight) {
                                    // Same as the left wall but mirrored: this slice's window ends
                                    // at the nearer, inner edge.
                                    clipWidths[slice] = inner - clipLefts[slice];
                                }
                            }
                            if (inner < clipLeft) {
                                inner = clipLeft;
                            }
                            if (inner < clipRight) {
                                if (continuing == 0 || slice == 0) {
                                    outer = 320 - screenOffsetX;
                                }
                                if (outer > clipRight) {
                                    outer = clipRight;
                                }
                                graphics.fillRect(inner, 0, outer - inner, wallHeight);
                                clipWidth = inner - clipLeft;
                            }
                            rightDone = 1;
                        }
                        continuing = 1;
                    }
                    // clipRight must follow any change that the walls made to clipLeft or
                    // clipWidth.
                    clipRight = clipLeft + clipWidth;
                    // When the far row lies below the near row, the road drops out of sight behind
                    // a crest. Nothing is filled, and objects beyond are clipped above the crest
                    // row.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        clipBottoms[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Drawing starts below the far row but never over rows already drawn
                        // (drawnTop - 2), and at most at 238 so both rows fit in 240.
                        if (nearY >= drawnTop) {
                            row = drawnTop - 2;
                        } else if (row >= 240) {
                            row = 238;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        if (row >= farY && clipWidths[slice] > 0) {
                            int roadColor = (drawSeg & 1) == 0 ? roadColorEven : roadColorOdd;
                            int roadShade = blendColor(horizonColor, roadColor, fog);
                            if ((flags & 0xc0) == 64) {
                                // sloped roadside strips
                                int side = flags & 0xf;
                                int sideColor = sideColors[side][drawSeg & 1];
                                int sideShade = blendColor(fogColor, sideColor, fog);
                                int sideOffset = sideOffsets[side];
                                int farScale = sliceScales[slice + 1];
                                if (continuing == 0) {
                                    wallLeft = 0;
                                    wallRight = 0;
                                    byte sideFlag = sideFlags[side];
                                    int nearOffset = sideOffset * sliceScales[slice] >> 12;
                                    if ((sideFlag & 1) != 0) {
                                        leftEdge = roadNearX - nearOffset;
                                        wallLeft = 1;
                                    }
                                    if ((sideFlag & 2) != 0) {
                                        rightEdge = roadNearX + roadNearW + nearOffset;
                                        wallRight = 1;
                                    }
                                    continuing = 1;
                                }
                                int farOffset = sideOffset * farScale >> 12;
                                int leftBound = 0;
                                if (wallLeft != 0) {
                                    // The side edge carries over from the previous slice's far
                                    // edge. Each slice fills the band between that edge and this
                                    // slice's far edge.
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = roadFarX - farOffset;
                                    int fillColor = sideShade;
                                    int baseColor = roadShade;
                                    int limit = clipLeft;
                                    int top = farY;
                                    int bottom = nearY;
                                    // The inner edge of the side reaches 4 pixels under the road,
                                    // so the road strips drawn afterwards overlap it.
                                    int farInner = roadFarX + 4;
                                    int nearInner = roadNearX + 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int cornerY = bottom;
                                    int cutX;
                                    int cutY;
                                    int outerX;
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < limit) {
                                            // Where the slanted side edge crosses the clip limit,
                                            // the row of the crossing is found by interpolating
                                            // between top and bottom.
                                            cornerY = top + (bottom - top) * (limit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = limit;
                                        }
                                        cutX = nearEdge;
                                        cutY = top;
                                        outerX = farEdge;
                                    } else {
                                        if (farEdge < limit) {
                                            farEdge = limit;
                                        }
                                        cutX = farEdge;
                                        cutY = bottom;
                                        outerX = nearEdge;
                                    }
                                    int innerX;
                                    if ((innerX = Math.max(nearInner, farInner)) > limit) {
                                        if (innerX > outerX) {
                                            graphics.setColor(baseColor);
                                            graphics.fillRect(cutX, top, innerX - cutX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (outerX > limit) {
                                            graphics.fillTriangle(nearEdge, cornerY, farEdge, top, cutX, cutY);
                                        }
                                        if (cutX > limit) {
                                            graphics.fillRect(limit, top, cutX - limit, bottom - top);
                                        }
                                    }
                                    leftDone = 1;
                                    // The right side uses this bound so its base fill never
                                    // reaches left of the left road edge.
                                    leftBound = Math.max(roadNearX, roadFarX);
                                }
                                if (wallRight != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = roadFarX + roadFarW + farOffset;
                                    int fillColor = sideShade;
                                    int baseColor = roadShade;
                                    int limit = clipRight;
                                    int minX = leftBound;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = roadFarX + roadFarW - 4;
                                    int nearInner = roadNearX + roadNearW - 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int cornerY = bottom;
                                    int cutX;
                                    int outerX;
                                    int cutY;
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > limit) {
                                            cornerY = top + (bottom - top) * (limit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = limit;
                                        }
                                        cutX = nearEdge;
                                        outerX = farEdge;
                                        cutY = top;
                                    } else {
                                        if (farEdge > limit) {
                                            farEdge = limit;
                                        }
                                        cutX = farEdge;
                                        outerX = nearEdge;
                                        cutY = bottom;
                                    }
                                    int innerX;
                                    if ((innerX = Math.min(nearInner, farInner)) < limit) {
                                        if (innerX < outerX) {
                                            graphics.setColor(baseColor);
                                            if (innerX < minX) {
                                                innerX = minX;
                                            }
                                            graphics.fillRect(innerX, top, cutX - innerX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (outerX < limit) {
                                            graphics.fillTriangle(nearEdge, cornerY, farEdge, top, cutX, cutY);
                                        }
                                        if (cutX < limit) {
                                            graphics.fillRect(cutX, top, limit - cutX, bottom - top);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // Sides with no wall or strip get plain ground in the road shade, from
                            // the clip edge to 4 pixels inside the road.
                            if (leftDone == 0) {
                                int fillRight = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipLeft < fillRight) {
                                    graphics.setColor(roadShade);
                                    graphics.fillRect(clipLeft, farY, fillRight - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int fillLeft = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4, clipLeft);
                                if (clipRight > fillLeft) {
                                    graphics.setColor(roadShade);
                                    graphics.fillRect(fillLeft, farY, clipRight - fillLeft, nearY - farY);
                                }
                            }
                            // road surface, drawn two rows at a time from pre-scaled strips (16.16 fixed point)
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (row - nearY) * stepX;
                            int rowW = (nearW << 16) + (row - nearY) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] images = roadStrips[0];
                                while (row >= farY) {
                                    int lineWidth = rowW >> 16;
                                    // Strips are indexed by width in steps of 8 from 22. Slice
                                    // widths are clamped to 22..620, so the index runs from 0 to
                                    // (620 - 22) >> 3 = 74, and roadStrips[0] must hold at least
                                    // 75 images.
                                    int strip = lineWidth - 22 >> 3;
                                    int imageWidth;
                                    // Each strip image is centred on the row. Its left edge moves
                                    // left by half of (image width - row width).
                                    int stripLeft = (rowX >> 16) - ((imageWidth = images[strip].getWidth()) - lineWidth >> 1);
                                    // stripLaneWidths gives one lane's width in this strip. Closed
                                    // lanes are cut out of the source region, not drawn over.
                                    int srcX = stripLaneWidths[strip] * leftLanes;
                                    int dstX = stripLeft + srcX;
                                    int srcW = imageWidth - (srcX + stripLaneWidths[strip] * rightLanes);
                                    int over;
                                    // drawRegion does not crop to the slice window here, so the
                                    // source region is trimmed by hand on both sides. Anchor 20 is
                                    // TOP | LEFT.
                                    if ((over = dstX - clipLefts[slice]) < 0) {
                                        srcW += over;
                                        srcX -= over;
                                        dstX = clipLefts[slice];
                                    }
                                    int past;
                                    if ((past = clipLefts[slice] + clipWidths[slice] - (dstX + srcW)) < 0) {
                                        srcW += past;
                                    }
                                    if (srcW > 0) {
                                        graphics.drawRegion(images[strip], srcX, 0, srcW, 2, 0, dstX, row, 20);
                                    }
                                    row -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // The loop ends one step past the last row it drew, so row + 2 is
                                // the topmost road row now on screen.
                                drawnTop = row + 2;
                            } else {
                                // A road with every lane closed draws no strips, but its ground
                                // fill already covers up to farY.
                                drawnTop = farY;
                            }
                        }
                    }
                }
                drawSeg++;
                if (drawSeg >= segmentCount) {
                    drawSeg = 0;
                }
                // Flag bit 0x20 ends the current wall or side run after this segment.
                if ((flags & 0x20) != 0) {
                    continuing = 0;
                }
                // centre line marking
                int nearScale = sliceScales[slice];
                int farScale = sliceScales[slice + 1];
                // The centre line is 30 units wide (±15 about the slice centre). It is drawn as
                // two triangles joining the near and far ends.
                int nearLeftX = 160 + ((-15 + sliceX[slice]) * nearScale >> 12);
                int nearRightX = 160 + ((15 + sliceX[slice]) * nearScale >> 12);
                int farLeftX = 160 + ((-15 + sliceX[slice + 1]) * farScale >> 12);
                int farRightX = 160 + ((15 + sliceX[slice + 1]) * farScale >> 12);
                int nearLineY = horizonY - (sliceY[slice] * nearScale >> 12);
                int farLineY = horizonY - (sliceY[slice + 1] * farScale >> 12);
                // Course types 0, 1, 4 and 5 use one line colour and every other course uses the
                // other.
                if (courseType != 1 && courseType != 4 && courseType != 0 && courseType != 5) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16776960);
                }
                fillTriangle(nearLeftX, nearLineY, nearRightX, nearLineY, farLeftX, farLineY);
                fillTriangle(farLeftX, farLineY, farRightX, farLineY, nearRightX, nearLineY);
            } else {
                drawSeg++;
                if (drawSeg >= segmentCount) {
                    drawSeg = 0;
                }
            }
        }
        // Slice 6 keeps the window left after all walls. The background and skyline are drawn only
        // inside it.
        clipLefts[6] = clipLeft;
        clipWidths[6] = clipWidth;
        int skylineHeight = skylineSprite.getFrameHeight(0);
        int skylineBottom;
        // The skyline is cut off at the highest road row. If it ends above that row, it is moved
        // down so its bottom meets the road.
        if ((skylineBottom = skylineY + skylineHeight) > drawnTop) {
            skylineHeight = drawnTop - skylineY;
            skylineBottom = drawnTop;
        }
        if (skylineBottom < drawnTop) {
            skylineY += drawnTop - skylineBottom;
            skylineBottom = drawnTop;
        }
        if (clipWidths[6] > 0) {
            resetClip();
            // A vertical screen offset exposes a band above or below the screen, which is filled
            // with sky or floor colour.
            if (screenOffsetY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - screenOffsetX, 0 - screenOffsetY, 320, screenOffsetY);
            } else if (screenOffsetY < 0) {
                graphics.setColor(floorColor);
                graphics.fillRect(0 - screenOffsetX, 240, 320, -screenOffsetY);
            }
            graphics.clipRect(clipLefts[6], 0, clipWidths[6], 240);
            int height = backImage.getHeight();
            int backBottom;
            if ((backBottom = backTop + height) > drawnTop) {
                height = drawnTop - backTop;
                backBottom = drawnTop;
            }
            if (backTop > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - screenOffsetX, 0, 320, Math.min(backTop, drawnTop));
            }
            if (backBottom >= skylineBottom) {
                height = skylineBottom - backTop;
            }
            if (height > 0) {
                // the background wraps around horizontally
                graphics.drawRegion(backImage, 0, 0, 320 - backScroll, height, 0, backScroll - screenOffsetX, backTop, 0);
                graphics.drawRegion(backImage, 320 - backScroll, 0, backScroll, height, 0, -screenOffsetX, backTop, 0);
            }
            if (skylineHeight > 0) {
                int areaX;
                int areaW;
                // The skyline is drawn twice, at skylineX and 320 pixels to its left. Each copy is
                // clipped to its own part of the slice 6 window so the two meet without overlap.
                if (screenOffsetX + 320 < clipLefts[6]) {
                    areaX = clipLefts[6];
                    areaW = 0;
                } else {
                    areaX = Math.max(clipLefts[6], skylineX - screenOffsetX);
                    areaW = Math.min(clipLefts[6] + clipWidths[6], screenOffsetX + 320) - areaX;
                }
                resetClip();
                graphics.clipRect(areaX, skylineY, areaW, skylineHeight);
                if (areaW > 0) {
                    skylineSprite.drawFrame(graphics, 0, skylineX - screenOffsetX - 43 + 160, skylineY, 0);
                }
                int wrapX;
                int wrapW;
                if (skylineX - screenOffsetX < clipLefts[6]) {
                    wrapX = clipLefts[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLefts[6], -screenOffsetX);
                    wrapW = Math.min(clipLefts[6] + clipWidths[6], skylineX - screenOffsetX) - wrapX;
                }
                resetClip();
                graphics.clipRect(wrapX, skylineY, wrapW, skylineHeight);
                if (wrapW > 0) {
                    skylineSprite.drawFrame(graphics, 0, -320 + skylineX - screenOffsetX - 43 + 160, skylineY, 0);
                }
                resetClip();
            }
            if (skylineBottom < drawnTop) {
                graphics.setColor(horizonColor);
                graphics.fillRect(0 - screenOffsetX, skylineBottom, 320, drawnTop - skylineBottom);
            }
        }
        // Opponents are drawn before the player so the player's car covers them. Game mode 1 shows
        // no opponents.
        if (showOpponentA && gameMode != 1) {
            drawBody(opponentA);
        }
        if (showOpponentB && gameMode != 1) {
            drawBody(opponentB);
        }
        drawBody(player);
        int tunnelLeft = 0;
        int tunnelRight = 0;
        int tunnelTop = 0;
        int hasTunnel = 0;
        // Speed lines lean by one tenth of how far the road centre moves across the first three
        // slices.
        speedLineShift = (sliceX[3] - sliceX[0]) / 10;
        // roadside objects, drawn from far to near
        for (int slice = 5; slice >= 0; slice--) {
            resetClip();
            graphics.clipRect(clipLefts[slice], 0, clipWidths[slice], clipBottoms[slice]);
            int segIndex = sliceSegments[slice];
            int sx = sliceX[slice];
            int sz = sliceZ[slice];
            int sy = sliceY[slice];
            int scale = sliceScales[slice];
            int fog;
            if (sz > fogStart) {
                fog = (sz - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }
            if ((segIndex == 0 || segIndex == greenMarkSegment || segIndex == redMarkSegment) && sz > 500) {
                int markColor;
                if (segIndex == greenMarkSegment) {
                    markColor = 65280;
                } else if (segIndex == redMarkSegment) {
                    markColor = 16711680;
                } else {
                    markColor = 12303813;
                }
                if (fog > 0) {
                    markColor = blendColor(fogColor, markColor, fog);
                }
                int leftLanes = segmentLanes[slice] & 3;
                int rightLanes = segmentLanes[slice] >> 2 & 3;
                int halfWidth = roadHalfWidth;
                int leftX = sliceX[slice] + (1 - leftLanes) * -halfWidth;
                int rightX = sliceX[slice] + (1 - rightLanes) * halfWidth;
                int depth;
                // Zero depth is raised to 1 to avoid dividing by zero.
                if ((depth = sliceZ[slice]) == 0) {
                    depth = 1;
                }
                int nearScale = FixedMath.toFixed(focalLength) / depth;
                int nearLeftX = 160 + FixedMath.fromFixed(leftX * nearScale);
                int nearRightX = 160 + FixedMath.fromFixed(rightX * nearScale);
                int nearY = horizonY - FixedMath.fromFixed(sliceY[slice] * nearScale);
                int farDepth;
                // The mark's far edge lies 30 units along the slice direction.
                if ((farDepth = FixedMath.fromFixed(sliceDirZ[slice] * 30) + sliceZ[slice]) == 0) {
                    farDepth = 1;
                }
                int farScale = FixedMath.toFixed(focalLength) / farDepth;
                int farLeftX = 160 + FixedMath.fromFixed(leftX * farScale);
                int farRightX = 160 + FixedMath.fromFixed(rightX * farScale);
                int farY = horizonY - FixedMath.fromFixed(sliceY[slice] * farScale);
                graphics.setColor(markColor);
                graphics.fillTriangle(nearLeftX, nearY, farLeftX, farY, farRightX, farY);
                graphics.fillTriangle(nearLeftX, nearY, farRightX, farY, nearRightX, nearY);
            }
            if (segIndex == 0 && sz > 500) {
                // checkered finish banner
                int bannerTop = sy + 800;
                int bannerBottom = sy + 500;
                int left;
                int right = (left = sliceScreenX[slice]) + sliceScreenWidth[slice];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // A 2 by 8 checkerboard fills the banner between heights 500 and 800 above the
                // road. Each row starts with the other colour. The banner is shown only after the
                // first lap and once the player is past segment 20.
                for (int row = 0; row < 2 && player.lap > 0 && player.segment > 20; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClipRect(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY, (right - left >> 3) + 1,
                                (bottomY - topY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                if (player.lap > 0 && player.segment > 20) {
                    graphics.setColor(0);
                    graphics.drawLine(left, topY, left, sliceScreenY[slice]);
                    graphics.drawLine(right, topY, right, sliceScreenY[slice]);
                }
            }
            byte flags;
            if ((flags = segmentFlags[segIndex]) != 0 && (flags & 0xc0) == 192) {
                // tunnel
                int left;
                int right;
                int top;
                // The nearest tunnel slice covers the whole screen width from the top.
                if (slice == 0) {
                    left = 0 - screenOffsetX;
                    right = 320 - screenOffsetX;
                    top = 0;
                } else {
                    right = (left = sliceScreenX[slice]) + sliceScreenWidth[slice];
                    top = horizonY - ((sy + tunnelHeight) * scale >> 12);
                }
                // A farther tunnel slice is already recorded, so the ceiling and both side walls
                // are filled between it and this nearer slice.
                if (hasTunnel != 0) {
                    int sideColor;
                    int topColor;
                    if ((segIndex & 1) == 0) {
                        sideColor = tunnelSideColorEven;
                        topColor = tunnelTopColorEven;
                    } else {
                        sideColor = tunnelSideColorOdd;
                        topColor = tunnelTopColorOdd;
                    }
                    if (fog > 0) {
                        sideColor = blendColor(fogColor, sideColor, fog);
                        topColor = blendColor(fogColor, topColor, fog);
                    }
                    int nextY = sliceScreenY[slice + 1];
                    graphics.setColor(topColor);
                    fillScreenRect(left, top, right - left, tunnelTop - top);
                    graphics.setColor(sideColor);
                    fillScreenRect(left, tunnelTop, tunnelLeft - left, nextY - tunnelTop);
                    fillScreenRect(tunnelRight, tunnelTop, right - tunnelRight, nextY - tunnelTop);
                }
                tunnelLeft = left;
                tunnelRight = right;
                tunnelTop = top;
                hasTunnel = 1;
                // Flag bit 0x10 marks the entrance. Its frame is width * tunnelEntranceWidth /
                // 1024 on each side. Resetting hasTunnel keeps the next nearer tunnel slice from
                // joining to this one.
                if ((flags & 0x10) != 0) {
                    int frame = (right - left) * tunnelEntranceWidth >> 10;
                    int baseY = sliceScreenY[slice];
                    int entranceTop = top - (baseY - top) * tunnelEntranceRise / tunnelHeight;
                    int entranceColor = tunnelEntranceColor;
                    if (fog > 0) {
                        entranceColor = blendColor(fogColor, entranceColor, fog);
                    }
                    graphics.setColor(entranceColor);
                    fillScreenRect(left - frame, entranceTop, frame, baseY - entranceTop);
                    fillScreenRect(right, entranceTop, frame, baseY - entranceTop);
                    fillScreenRect(left, entranceTop, right - left, top - entranceTop);
                    hasTunnel = 0;
                }
            }
            short object;
            if ((object = segmentObjects[segIndex]) != 0 && sz > 500) {
                // segmentObjects holds the type in the top 4 bits (0x3000 shape, 0x2000 barrier),
                // a mirror flag in 0x800 and an index in the low 11 bits. Shapes skip the nearest
                // slice.
                if ((object & 0xf000) == 12288 && slice != 0 && slice < 6) {
                    // shape made of colour, rectangle, triangle and line parts
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shape = object & 0x7ff;
                    for (int index = 0; index < shapePartCounts[shape]; index++) {
                        short[] partData;
                        // Part type 0 sets the colour from red, green and blue in entries 1..3.
                        if ((partData = shapeParts[shape][index])[0] == 0) {
                            int color = partData[3] + (partData[2] << 8) + (partData[1] << 16);
                            if (fog != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                            graphics.setColor(color);
                        } else if (partData[0] == 1) {
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -partData[1] + sx) - partData[3];
                            } else {
                                right = (left = partData[1] + sx) + partData[3];
                            }
                            int bottom;
                            int top = (bottom = partData[2] + sy) + partData[4];
                            int screenLeft = 160 + (left * scale >> 12);
                            int screenRight = 160 + (right * scale >> 12);
                            int screenTop = horizonY - (top * scale >> 12);
                            int screenBottom = horizonY - (bottom * scale >> 12);
                            // Rectangles in slice 1 go through fillScreenRect. Farther ones are at
                            // least 1 pixel wide.
                            if (slice == 1) {
                                fillScreenRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            } else {
                                fillRect(screenLeft, screenTop, screenRight - screenLeft > 0 ? screenRight - screenLeft : 1,
                                        screenBottom - screenTop);
                            }
                        } else if (partData[0] == 2) {
                            // In triangle and line parts, each y word keeps the slice offset in
                            // the bits from 14 up and the height in its low 13 bits. Points on
                            // slices with no projection (scale 0) drop the part.
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            int sliceC = slice + (partData[6] >> 14);
                            if (sliceA < 6 && sliceB < 6 && sliceC < 6) {
                                int scaleA = sliceScales[sliceA];
                                int scaleB = sliceScales[sliceB];
                                int scaleC = sliceScales[sliceC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int yB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int yC = (partData[6] & 0x1fff) + sliceY[sliceC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -partData[1] + sliceX[sliceA];
                                        xB = -partData[3] + sliceX[sliceB];
                                        xC = -partData[5] + sliceX[sliceC];
                                    } else {
                                        xA = partData[1] + sliceX[sliceA];
                                        xB = partData[3] + sliceX[sliceB];
                                        xC = partData[5] + sliceX[sliceC];
                                    }
                                    fillTriangle(160 + (xA * scaleA >> 12), horizonY - (yA * scaleA >> 12), 160 + (xB * scaleB >> 12),
                                            horizonY - (yB * scaleB >> 12), 160 + (xC * scaleC >> 12), horizonY - (yC * scaleC >> 12));
                                }
                            }
                        } else if (partData[0] == 3) {
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            // Lines may end on slice 6, the extra end point, while triangles must
                            // stay below 6.
                            if (sliceA <= 6 && sliceB <= 6) {
                                int scaleA = sliceScales[sliceA];
                                int scaleB = sliceScales[sliceB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int yB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -partData[1] + sliceX[sliceA];
                                        xB = -partData[3] + sliceX[sliceB];
                                    } else {
                                        xA = partData[1] + sliceX[sliceA];
                                        xB = partData[3] + sliceX[sliceB];
                                    }
                                    int screenXA = 160 + (xA * scaleA >> 12);
                                    int screenXB = 160 + (xB * scaleB >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                if ((object & 0xf000) == 8192) {
                    // barrier block beside the road
                    if (slice >= 5) {
                        continue;
                    }
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int kind = object & 0x7ff;
                    // The barrier stands barrierGap outside the road edge. Mirroring puts it on
                    // the left with the same width.
                    int innerOffset = roadHalfWidth + barrierGap;
                    short width = barrierWidths[kind];
                    if (mirrored != 0) {
                        innerOffset = -innerOffset - width;
                    }
                    int outerOffset = innerOffset + width;
                    int nearInnerX = 160 + ((sx + innerOffset) * scale >> 12);
                    int nearOuterX = 160 + ((sx + outerOffset) * scale >> 12);
                    int nearTopY = horizonY - ((sy + barrierHeights[kind]) * scale >> 12);
                    int nearBottomY = horizonY - (sy * scale >> 12);
                    int nextScale = sliceScales[slice + 1];
                    int nextY = sliceY[slice + 1];
                    int farTopY = horizonY - ((nextY + barrierHeights[kind]) * nextScale >> 12);
                    int farBottomY = horizonY - (nextY * nextScale >> 12);
                    int frontColor = blendColor(barrierColors[kind], 0, barrierShadeFront);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    fillClipRect(nearInnerX, nearTopY, nearOuterX - nearInnerX, nearBottomY - nearTopY);
                    int farOuterX = 160 + ((sliceX[slice + 1] + outerOffset) * nextScale >> 12);
                    int farInnerX = 160 + ((sliceX[slice + 1] + innerOffset) * nextScale >> 12);
                    // If the outer edge moves outward with distance, the outer face shows in the
                    // light shade. Otherwise the inner face shows in the dark shade.
                    if (farOuterX > nearOuterX) {
                        int lightColor = blendColor(barrierColors[kind], 16777215, barrierShadeLight);
                        if (fog != 0) {
                            lightColor = blendColor(fogColor, lightColor, fog);
                        }
                        graphics.setColor(lightColor);
                        fillTriangle(nearOuterX, nearTopY, farOuterX, farTopY, nearOuterX, nearBottomY);
                        fillTriangle(farOuterX, farTopY, nearOuterX, nearBottomY, farOuterX, farBottomY);
                    } else {
                        int darkColor = blendColor(barrierColors[kind], 0, barrierShadeDark);
                        if (fog != 0) {
                            darkColor = blendColor(fogColor, darkColor, fog);
                        }
                        graphics.setColor(darkColor);
                        fillTriangle(farInnerX, farTopY, nearInnerX, nearTopY, farInnerX, farBottomY);
                        fillTriangle(nearInnerX, nearTopY, farInnerX, farBottomY, nearInnerX, nearBottomY);
                    }
                }
            }
            if (slice <= 12) {
                Body[] back = backBodies[slice];
                short backCount = backBodyCounts[slice];
                for (int index = 0; index < backCount; index++) {
                    back[index].drawBack();
                }
                Body[] front = frontBodies[slice];
                short frontCount = frontBodyCounts[slice];
                for (int index = 0; index < frontCount; index++) {
                    front[index].drawFront();
                }
            }
        }
        resetClip();
        int speed = toScreenUnits(player.speed);
        // Speed lines appear at 210 screen units when animLooping is set, at 130 otherwise, and
        // always after a crash.
        if (speed >= (animLooping ? 210 : 130) || crashed) {
            // radial speed lines
            resetClip();
            // The clip stays 1 pixel inside the 320 by 240 screen.
            Sprite.setClip(graphics, 1 - screenOffsetX, 1 - screenOffsetY, 318, 238);
            for (int line = 0; line < 10; line++) {
                // Direction is the cosine and sine shifted left by 4. Each line starts 256 pixels
                // from the centre and ends 16 * length pixels from it. For example, length 15 ends
                // at 240.
                int dx = FixedMath.sinTable[512 - speedLines[line][0] & 0x7ff] << 4;
                int dy = FixedMath.sinTable[speedLines[line][0] & 0x7ff] << 4;
                int length = (60 - baseHeight + speedLines[line][1]) / 15;
                if (crashed) {
                    graphics.setColor(16711680);
                } else if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                    graphics.setColor(speedLineColor);
                } else {
                    graphics.setColor(speedLineAltColor);
                }
                graphics.drawLine(160 + (dx << 4 >> 12), 130 + baseHeight + (dy << 4 >> 12), 160 + speedLineShift + (dx * length >> 12),
                        130 + baseHeight + (dy * length >> 12));
            }
        }
    }
}
