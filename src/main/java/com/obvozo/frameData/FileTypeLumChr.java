/*
 * Writes each frame as a pair of raw files, NAME.lum and NAME.chr, holding big-endian 16-bit
 * samples laid out in macroblock order. The frame height is padded to a multiple of 16, and
 * positions outside the real frame are written as zero. Luma goes out as 16×16 macroblocks, each
 * made of four 8×8 blocks, and each block is stored column by column. Chroma uses the same
 * macroblock grid. For 4:2:2 it stores a half-width Cb block and then a Cr block for each 8-line
 * half of a macroblock; for other samplings it stores Cb and Cr blocks for all four quadrants at
 * full width.
 */
package com.obvozo.frameData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class FileTypeLumChr extends FileType
{
    @Override
    public void open(String filename) throws IOException
    {
    }

    @Override
    public FrameBuffer readFrame(int frame) throws IOException
    {
        return null;
    }

    @Override
    public void create(String filename) throws IOException
    {
        filenameTemplate = new FilenameTemplate(filename);
    }

    @Override
    public void writeFrame(FrameBuffer frameBuffer, int frame) throws IOException
    {
        // The numbered name keeps only its directory and the part of its file name before the last
        // dot. For example, clip_0007.yuv produces clip_0007.lum and clip_0007.chr, while a name
        // without a dot is kept whole.
        String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
        File file = new File(filename);
        String basename = file.getName();
        int pos = basename.lastIndexOf('.');
        if (-1 < pos)
        {
            basename = basename.substring(0, pos);
        }
        file = new File(file.getParent(), basename);
        String filenameLum = file.getPath() + ".lum";
        String filenameChr = file.getPath() + ".chr";

        int[][] yData = frameBuffer.Y();
        int[][] cbData = frameBuffer.Cb();
        int[][] crData = frameBuffer.Cr();
        FrameInfo frameInfo = frameBuffer.getFrameInfo();

        // Writing needs non-empty Y, Cb and Cr planes and a FrameInfo; otherwise an exception
        // lists every missing part.
        if (0 < yData.length && 0 < cbData.length && 0 < crData.length && null != frameInfo)
        {
            int width = frameInfo.getWidth();
            // Rounds the height up to a multiple of 16: 1080 becomes (1095 >>> 4) << 4 = 1088.
            int height = (15 + frameInfo.getHeight()) >>> 4 << 4;

            // Two bytes per sample; 1920 × 1088 × 2 = 4,177,920 bytes, which equals 68 × 120
            // macroblocks × 256 samples × 2 bytes.
            int frameDataSize = width * height * 2;

            byte[] frameDataLum = new byte[frameDataSize];
            byte[] frameDataChr = null;
            // With 4:2:2 each macroblock holds 256 chroma samples (two 8-line halves of 64 Cb plus
            // 64 Cr), the same count as luma. Other samplings hold 512 chroma samples per
            // macroblock, hence twice the buffer.
            if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
            {
                frameDataChr = new byte[frameDataSize];
            }
            else
            {
                frameDataChr = new byte[frameDataSize * 2];
            }

            // Ns counts macroblock rows and Nw counts whole 16-pixel macroblocks across; a width
            // of 1920 gives Nw = 120.
            int Ns = height / 16;
            int Nw = width / 16;
            int index = 0;

            for (int scanLine = 0; Ns > scanLine; ++scanLine)
            {
                for (int macroblock = 0; Nw > macroblock; ++macroblock)
                {
                    for (int macroblockRow = 0; 2 > macroblockRow; ++macroblockRow)
                    {
                        for (int macroblockColumn = 0; 2 > macroblockColumn; ++macroblockColumn)
                        {
                            // blockColumn is the outer loop and blockRow the inner one, so each
                            // 8×8 block is emitted column by column, eight vertical samples at a
                            // time.
                            for (int blockColumn = 0; 8 > blockColumn; ++blockColumn)
                            {
                                for (int blockRow = 0; 8 > blockRow; ++blockRow)
                                {
                                    int line = 16 * scanLine + 8 * macroblockRow + blockRow;
                                    int pixel = 16 * macroblock + 8 * macroblockColumn + blockColumn;

                                    // Positions outside the frame's width or height, such as the
                                    // lines that round 1080 up to 1088, are written as 0.
                                    int value = (frameInfo.getHeight() > line && width > pixel) ? yData[line][pixel] : 0;
                                    // High byte first, so a value of 940 (0x03AC) is written as
                                    // 0x03 followed by 0xAC.
                                    frameDataLum[index++] = (byte)((value >>> 8) & 0xff);
                                    frameDataLum[index++] = (byte)(value & 0xff);
                                }
                            }
                        }
                    }
                }
            }

            if (FrameInfo.eSampling.kSampling422 == frameInfo.getSampling())
            {
                // The index restarts because chroma goes into its own array and file.
                index = 0;
                for (int scanLine = 0; Ns > scanLine; ++scanLine)
                {
                    for (int macroblock = 0; Nw > macroblock; ++macroblock)
                    {
                        for (int macroblockRow = 0; 2 > macroblockRow; ++macroblockRow)
                        {
                            // Cb
                            for (int blockColumn = 0; 8 > blockColumn; ++blockColumn)
                            {
                                for (int blockRow = 0; 8 > blockRow; ++blockRow)
                                {
                                    int line = 16 * scanLine + 8 * macroblockRow + blockRow;
                                    // Half-width chroma: macroblock m covers chroma columns
                                    // 8m..8m+7, with no split into left and right quadrants.
                                    int pixel = 8 * macroblock + blockColumn;

                                    // The bound test uses the luma width, not the width of the
                                    // chroma plane.
                                    int value = (frameInfo.getHeight() > line && width > pixel) ? cbData[line][pixel] : 0;
                                    frameDataChr[index++] = (byte)((value >>> 8) & 0xff);
                                    frameDataChr[index++] = (byte)(value & 0xff);
                                }
                            }
                            // Cr
                            for (int blockColumn = 0; 8 > blockColumn; ++blockColumn)
                            {
                                for (int blockRow = 0; 8 > blockRow; ++blockRow)
                                {
                                    int line = 16 * scanLine + 8 * macroblockRow + blockRow;
                                    int pixel = 8 * macroblock + blockColumn;

                                    int value = (frameInfo.getHeight() > line && width > pixel) ? crData[line][pixel] : 0;
                                    frameDataChr[index++] = (byte)((value >>> 8) & 0xff);
                                    frameDataChr[index++] = (byte)(value & 0xff);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                index = 0;
                for (int scanLine = 0; Ns > scanLine; ++scanLine)
                {
                    for (int macroblock = 0; Nw > macroblock; ++macroblock)
                    {
                        for (int macroblockRow = 0; 2 > macroblockRow; ++macroblockRow)
                        {
                            for (int macroblockColumn = 0; 2 > macroblockColumn; ++macroblockColumn)
                            {
                                // Cb
                                for (int blockColumn = 0; 8 > blockColumn; ++blockColumn)
                                {
                                    for (int blockRow = 0; 8 > blockRow; ++blockRow)
                                    {
                                        int line = 16 * scanLine + 8 * macroblockRow + blockRow;
                                        // Full-width chroma steps as luma does.
                                        int pixel = 16 * macroblock + 8 * macroblockColumn + blockColumn;

                                        int value = (frameInfo.getHeight() > line && width > pixel) ? cbData[line][pixel] : 0;
                                        frameDataChr[index++] = (byte)((value >>> 8) & 0xff);
                                        frameDataChr[index++] = (byte)(value & 0xff);
                                    }
                                }
                                // Cr
                                for (int blockColumn = 0; 8 > blockColumn; ++blockColumn)
                                {
                                    for (int blockRow = 0; 8 > blockRow; ++blockRow)
                                    {
                                        int line = 16 * scanLine + 8 * macroblockRow + blockRow;
                                        // Cr is laid out with the same quadrant coordinates as the
                                        // Cb block just written, so each quadrant stores 64 Cb
                                        // samples followed by 64 Cr samples.
                                        int pixel = 16 * macroblock + 8 * macroblockColumn + blockColumn;

                                        int value = (frameInfo.getHeight() > line && width > pixel) ? crData[line][pixel] : 0;
                                        frameDataChr[index++] = (byte)((value >>> 8) & 0xff);
                                        frameDataChr[index++] = (byte)(value & 0xff);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Luma is written and closed before the chroma file is opened, so outputStream and
            // outputStreamChannel end up pointing at the closed .chr stream.
            file = new File(filenameLum);
            outputStream = new FileOutputStream(file);
            outputStreamChannel = outputStream.getChannel();

            outputStream.write(frameDataLum);
            outputStream.flush();
            outputStream.close();

            file = new File(filenameChr);
            outputStream = new FileOutputStream(file);
            outputStreamChannel = outputStream.getChannel();

            outputStream.write(frameDataChr);
            outputStream.flush();
            outputStream.close();
        }
        else
        {
            // Starts empty so that each failing check appends its own label, for example "Invalid
            // FrameBuffer zero Cb null frameInfo".
            String text = "";
            if (0 == yData.length)
            {
                text = text + " zero Y";
            }
            if (0 == cbData.length)
            {
                text = text + " zero Cb";
            }
            if (0 == crData.length)
            {
                text = text + " zero Cr";
            }
            if (null == frameInfo)
            {
                text = text + " null frameInfo";
            }
            throw new InvalidParameterException("Invalid FrameBuffer" + text);
        }
    }

    @Override
    public void close() throws IOException
    {
        // only a write opens the output
        if (null != outputStream)
        {
            outputStreamChannel.close();
            outputStream.close();
        }
    }
}
