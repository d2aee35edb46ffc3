/*
 * Reads a sequence of CIN frames, one file per frame, and turns each into a YCbCr frame buffer.
 * open reads the headers of the file it is given and finds the byte order from the magic number.
 * It keeps that byte order, the parsed headers and the resulting frameInfo in fields. readFrame
 * then uses those fields to locate, unpack and convert the pixel words of whichever numbered file
 * is requested, so open must run before any readFrame. create and writeFrame only set up a
 * filename template and create empty numbered files.
 */
package com.obvozo.frameData;

import com.obvozo.image.ColorSpaceYCbCr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FileTypeCIN extends FileType
{
    /**
     * Fields of the fixed-size header at the start of the file, filled in open from bytes 0 to 155
     * of the first 192 bytes.
     */
    private class FileHeader
    {
        int magic;
        int imageOffset;
        int genericSize;
        int industrySize;
        int userSize;
        int fileSize;
        String version;
        String fileName;
        String creationDate;
        String creationTime;
    }
    /**
     * Null until open finds a recognised magic number, and null in every later step if it does
     * not.
     */
    private FileHeader fileHeader = null;

    /**
     * Fields of the 488-byte block that directly follows the file header; it is parsed only when
     * genericSize is large enough to include it.
     */
    private class ImageInformationHeader
    {
        byte orientation;
        byte numberChannels;
        class ImageInformationChannelSpecifier
        {
            byte[] channelDesignator;
            // 0: user defined R/G/B/
            // 1: red
            // 2: green
            // 3: blue
            // 4: alpha
            // 5: luminance
            // 6: chrominance
            byte bitsPerPixel;
            byte unused;
            int pixelsPerLine;
            int linesPerImage;
            float minData;
            float minQuantity;
            float maxData;
            float maxQuantity;
        }
        /**
         * Holds all eight specifiers that open reads, even when numberChannels is smaller; only
         * the first numberChannels entries are examined afterwards.
         */
        List<ImageInformationChannelSpecifier> channelSpecifierList = new ArrayList<ImageInformationChannelSpecifier>();
        float[] whitePoint;
        float[] redPrimaryChromaticity;    // xr, yr
        float[] greenPrimaryChromaticity;    // xg, yg
        float[] bluePrimaryChromaticity;    // xb, yb
        String label;
    }
    /**
     * Block sizes in bytes, in file order; their running sums (192, 680, 712, 1024) are the
     * genericSize thresholds that open compares against.
     */
    private static final int CIN_FILE_HEADER_SIZE = 192;
    private static final int CIN_IMAGE_INFORMATION_HEADER_SIZE = 488;
    private static final int CIN_IMAGE_DATA_FORMAT_HEADER_SIZE = 32;
    private static final int CIN_IMAGE_ORIENTATION_INFORMATION_HEADER = 312;

    private ImageInformationHeader imageInformationHeader = null;

    /**
     * Read only when genericSize reaches 712, that is 192 + 488 + 32 bytes.
     */
    private class ImageDataFormatHeader
    {
        byte dataInterleave;
        // 0: Data stored pixel interleaved
        // 1: Data stored as a single channel of data per scan line
        byte packing;
        // 0: Each channel on a scanline is filled with words aligned to the word size.
        // 1: Every channel in each scanline is packed tightly together independent of word boundaries yielding a packed scanline.
        // 2: Used only if the data is RGB data. Each RGB channel on a scanline is filled with words aligned to the word size.
        // The entire scanline is one word deep and one word wide.
        byte dataSign;
        // 0: Data is unsigned.
        // 1: Data is signed.
        byte imageSense;
        // 0: Positive image
        // 1: Negative image
        int endOfLinePadding;
        int endOfChannelPadding;
    }
    private ImageDataFormatHeader imageDataFormatHeader = null;

    /**
     * Read only when genericSize reaches 1024, which is the sum of all four block sizes.
     */
    private class ImageOrientationInformationHeader
    {
        int xOffset;
        int yOffset;
        String imageFilename;
        String creationDate;
        String creationTime;
        String inputDevice;
        String inputDeviceModelNumber;
        String inputDeviceSerialNumber;
        float inputDeviceXPitch;
        float inputDeviceYPitch;
        float captureDeviceInputGamma;
    }
    private ImageOrientationInformationHeader imageOrientationInformationHeader = null;

    /**
     * The same four bytes in both orders; whichever constant equals the first int read in
     * big-endian order decides how every later multi-byte field is decoded.
     */
    private static final int CIN_MAGIC_BE = 0x80 << 24 | 0x2a << 16 | 0x5f << 8 | 0xd7;
    private static final int CIN_MAGIC_LE = 0xd7 << 24 | 0x5f << 16 | 0x2a << 8 | 0x80;
    /**
     * Null until open matches a magic value; the unpack step tests it to choose between the two
     * bit layouts.
     */
    private ByteOrder byteOrder = null;

    @Override
    public void open(String filename) throws IOException
    {
        // Only the first 192 bytes are read here; the later blocks are read from the same stream
        // in sequence, so each read picks up where the previous one ended.
        byte[] fileHeaderData = new byte[CIN_FILE_HEADER_SIZE];
        inputStream = new FileInputStream(filename);
        inputStreamChannel = inputStream.getChannel();

        filenameTemplate = new FilenameTemplate(filename);

        // Read cin header
        inputStream.read(fileHeaderData);
        ByteBuffer bb = ByteBuffer.wrap(fileHeaderData);
        // A fresh ByteBuffer is big-endian by default, so the file's magic reads as CIN_MAGIC_BE
        // when its bytes are stored most significant first, and as CIN_MAGIC_LE when they are
        // stored reversed.
        int magic = bb.getInt(0);
        if (CIN_MAGIC_BE == magic)
        {
            byteOrder = ByteOrder.BIG_ENDIAN;
        }
        else if (CIN_MAGIC_LE == magic)
        {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        }
        // An unknown magic leaves every header null, so frameInfo is not set here and readFrame
        // later reports an unsupported format.
        if (null != byteOrder)
        {
            bb.order(byteOrder);
            fileHeader = new FileHeader();
            fileHeader.magic = magic;
            fileHeader.imageOffset = bb.getInt(4);
            fileHeader.genericSize = bb.getInt(8);
            fileHeader.industrySize = bb.getInt(12);
            fileHeader.userSize = bb.getInt(16);
            fileHeader.fileSize = bb.getInt(20);
            // These text fields are fixed-width slices decoded with the platform charset, so any
            // padding bytes stay in the strings.
            fileHeader.version = new String(fileHeaderData, 24, 8);
            fileHeader.fileName = new String(fileHeaderData, 32, 100);
            fileHeader.creationDate = new String(fileHeaderData, 132, 12);
            fileHeader.creationTime = new String(fileHeaderData, 144, 12);

            // Read additional headers if present
            if (CIN_FILE_HEADER_SIZE + CIN_IMAGE_INFORMATION_HEADER_SIZE <= fileHeader.genericSize)
            {
                // Because the stream is positioned just after the file header, this reads file
                // bytes 192 to 679.
                byte[] imageHeaderData = new byte[CIN_IMAGE_INFORMATION_HEADER_SIZE];
                inputStream.read(imageHeaderData);
                bb = ByteBuffer.wrap(imageHeaderData);
                bb.order(byteOrder);
                imageInformationHeader = new ImageInformationHeader();
                imageInformationHeader.orientation = bb.get(0);
                imageInformationHeader.numberChannels = bb.get(1);
                // bb.get(2), bb.get(3) unused
                int offset = 4;
                // Each channel specifier takes 28 bytes, and there are eight of them starting at
                // byte 4: 4 + 8 × 28 = 228, where the white point begins.
                for (int element = 0; 8 > element; ++element)
                {
                    ImageInformationHeader.ImageInformationChannelSpecifier imageChannelSpecifier = imageInformationHeader.new ImageInformationChannelSpecifier();
                    imageChannelSpecifier.channelDesignator = new byte[2];
                    imageChannelSpecifier.channelDesignator[0] = bb.get(offset + 0);
                    imageChannelSpecifier.channelDesignator[1] = bb.get(offset + 1);
                    imageChannelSpecifier.bitsPerPixel = bb.get(offset + 2);
                    // Byte offset + 3 is skipped because the int fields start on the next 4-byte
                    // boundary.
                    imageChannelSpecifier.pixelsPerLine = bb.getInt(offset + 4);
                    imageChannelSpecifier.linesPerImage = bb.getInt(offset + 8);
                    imageChannelSpecifier.minData = bb.getFloat(offset + 12);
                    imageChannelSpecifier.minQuantity = bb.getFloat(offset + 16);
                    imageChannelSpecifier.maxData = bb.getFloat(offset + 20);
                    imageChannelSpecifier.maxQuantity = bb.getFloat(offset + 24);

                    imageInformationHeader.channelSpecifierList.add(imageChannelSpecifier);
                    offset += 28;
                }
                // The white point and the three primaries are each an (x, y) float pair, occupying
                // bytes 228 to 259 in sequence.
                imageInformationHeader.whitePoint = new float[2];
                imageInformationHeader.whitePoint[0] = bb.getFloat(offset);
                imageInformationHeader.whitePoint[1] = bb.getFloat(offset + 4);

                imageInformationHeader.redPrimaryChromaticity = new float[2];
                imageInformationHeader.redPrimaryChromaticity[0] = bb.getFloat(offset + 8);
                imageInformationHeader.redPrimaryChromaticity[1] = bb.getFloat(offset + 12);

                imageInformationHeader.greenPrimaryChromaticity = new float[2];
                imageInformationHeader.greenPrimaryChromaticity[0] = bb.getFloat(offset + 16);
                imageInformationHeader.greenPrimaryChromaticity[1] = bb.getFloat(offset + 20);

                imageInformationHeader.bluePrimaryChromaticity = new float[2];
                imageInformationHeader.bluePrimaryChromaticity[0] = bb.getFloat(offset + 24);
                imageInformationHeader.bluePrimaryChromaticity[1] = bb.getFloat(offset + 28);

                // Starts at 260, right after the blue primary (228 + 32), and is 200 bytes long.
                imageInformationHeader.label = new String(imageHeaderData, 260, 200);

                if (CIN_FILE_HEADER_SIZE + CIN_IMAGE_INFORMATION_HEADER_SIZE + CIN_IMAGE_DATA_FORMAT_HEADER_SIZE <= fileHeader.genericSize)
                {
                    // Read only after the image information block has been read, so this covers
                    // file bytes 680 to 711.
                    byte[] imageDataFormatData = new byte[CIN_IMAGE_DATA_FORMAT_HEADER_SIZE];
                    inputStream.read(imageDataFormatData);
                    bb = ByteBuffer.wrap(imageDataFormatData);
                    bb.order(byteOrder);
                    imageDataFormatHeader = new ImageDataFormatHeader();
                    imageDataFormatHeader.dataInterleave = bb.get(0);
                    imageDataFormatHeader.packing = bb.get(1);
                    imageDataFormatHeader.dataSign = bb.get(2);
                    imageDataFormatHeader.imageSense = bb.get(3);
                    imageDataFormatHeader.endOfLinePadding = bb.getInt(4);
                    imageDataFormatHeader.endOfChannelPadding = bb.getInt(8);

                    if (CIN_FILE_HEADER_SIZE + CIN_IMAGE_INFORMATION_HEADER_SIZE + CIN_IMAGE_DATA_FORMAT_HEADER_SIZE + CIN_IMAGE_ORIENTATION_INFORMATION_HEADER <= fileHeader.genericSize)
                    {
                        // Covers file bytes 712 to 1023; the nested checks ensure no later block
                        // is read unless every earlier block was read first.
                        byte[] imageOrientationData = new byte[CIN_IMAGE_ORIENTATION_INFORMATION_HEADER];
                        inputStream.read(imageOrientationData);
                        bb = ByteBuffer.wrap(imageOrientationData);
                        bb.order(byteOrder);
                        imageOrientationInformationHeader = new ImageOrientationInformationHeader();
                        imageOrientationInformationHeader.xOffset = bb.getInt(0);
                        imageOrientationInformationHeader.yOffset = bb.getInt(4);
                        imageOrientationInformationHeader.imageFilename = new String(imageOrientationData, 8, 100);
                        imageOrientationInformationHeader.creationDate = new String(imageOrientationData, 108, 12);
                        imageOrientationInformationHeader.creationTime = new String(imageOrientationData, 120, 12);
                        imageOrientationInformationHeader.inputDevice = new String(imageOrientationData, 132, 64);
                        imageOrientationInformationHeader.inputDeviceModelNumber = new String(imageOrientationData, 196, 32);
                        imageOrientationInformationHeader.inputDeviceSerialNumber = new String(imageOrientationData, 228, 32);
                        imageOrientationInformationHeader.inputDeviceXPitch = bb.getFloat(260);
                        imageOrientationInformationHeader.inputDeviceYPitch = bb.getFloat(264);
                        imageOrientationInformationHeader.captureDeviceInputGamma = bb.getFloat(268);
                    }
                }
            }

            // Only RGB10 32 bit pixel interleaved is handled
            if (null != imageInformationHeader && 3 == imageInformationHeader.numberChannels)
            {
                Boolean supported = true;
                for (int channel = 0; imageInformationHeader.numberChannels > channel; ++channel)
                {
                    ImageInformationHeader.ImageInformationChannelSpecifier channelSpecifier = imageInformationHeader.channelSpecifierList.get(channel);
                    if (0 != channelSpecifier.channelDesignator[0] ||
                        1 > channelSpecifier.channelDesignator[1] && 6 < channelSpecifier.channelDesignator[1])
                    {
                        supported = false;
                        break;
                    }
                }
                if (supported)
                {
                    // Width, height and bit depth come from the first channel only, and the frame
                    // is declared as 3-component 4:4:4 YCbCr because readFrame converts the RGB
                    // words into that model.
                    ImageInformationHeader.ImageInformationChannelSpecifier channelSpecifier = imageInformationHeader.channelSpecifierList.get(0);
                    frameInfo = new FrameInfo(channelSpecifier.pixelsPerLine, channelSpecifier.linesPerImage, channelSpecifier.bitsPerPixel, 3, FrameInfo.eSampling.kSampling444, FrameInfo.eColorModel.kColorModelYCbCr, null);
                }
            }
        }
        inputStream.close();    // each frame is read from its own file
    }

    @Override
    public FrameBuffer readFrame(int frame) throws IOException
    {
        FrameBuffer frameBuffer = null;

        // frameCount() bounds the index; an out-of-range frame throws rather than returning null.
        if (frameCount() > frame)
        {
            // Only 3-channel headers are unpacked; a null header (bad magic or a genericSize below
            // 680) or any other channel count ends in the unsupported-format exception below.
            if (null != imageInformationHeader && 3 == imageInformationHeader.numberChannels)
            {
                // RGB
                frameBuffer = unpack_RGB10_32Bit_PixelInterleave_Pad2LSBs(frame);
            }
            if (null == frameBuffer)
            {
                throw new InvalidParameterException("unsupported image format");
            }
        }
        else
        {
            throw new InvalidParameterException("Frame " + frame + " exceeds frame count " + frameCount());
        }

        return frameBuffer;
    }

    @Override
    public void create(String filename) throws IOException
    {
        // Nothing is opened here; each writeFrame derives its own file name from this template.
        filenameTemplate = new FilenameTemplate(filename);
    }

    @Override
    public void writeFrame(FrameBuffer frameBuffer, int frame) throws IOException
    {
        // Only creates an empty file; no image data is written
        String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);

        File file = new File(filename);
        // Opening a FileOutputStream creates the file, or truncates it to zero length if it
        // already exists.
        outputStream = new FileOutputStream(file);
        outputStreamChannel = outputStream.getChannel();

        outputStream.flush();
        outputStream.close();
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

    private FrameBuffer unpack_RGB10_32Bit_PixelInterleave_Pad2LSBs(int frame) throws IOException
    {
        // Every frame is assumed to share the dimensions taken from the headers that open read.
        int width = frameInfo.getWidth();
        int height = frameInfo.getHeight();

        String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex() + frame);
        inputStream = new FileInputStream(filename);
        inputStreamChannel = inputStream.getChannel();

        // The image described by the header has to fit inside the file
        long imageSize = 4L * width * height;
        // This rejects non-positive dimensions, a negative offset, sizes that cannot be held in a
        // Java byte array, and images that would run past the end of the file.
        if (0 >= width || 0 >= height || 0 > fileHeader.imageOffset ||
            Integer.MAX_VALUE < imageSize ||
            inputStreamChannel.size() - fileHeader.imageOffset < imageSize)
        {
            inputStream.close();
            throw new IOException("Invalid image dimensions " + width + "x" + height);
        }

        int rowBytes = width * 4;
        int size = (int)imageSize;
        byte[] imageData = new byte[size];

        FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
        int[][] yData = frameBuffer.Y();
        int[][] cbData = frameBuffer.Cb();
        int[][] crData = frameBuffer.Cr();

        // Image data starts at the offset given in the header
        inputStreamChannel.position(fileHeader.imageOffset);
        inputStream.read(imageData);
        inputStream.close();

        // The conversion helper is sized to the frame; fromRGB is called once per pixel with
        // components scaled to 0..1.
        ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
        double[] rgb = new double[3];

        int rgbMin = 0;
        // Dividing by rgbMax - rgbMin = 1023 maps the 10-bit codes 0..1023 onto 0.0..1.0.
        int rgbMax = 1023;
        // Video ranges are scaled to the declared bit depth. For 10 bits, shift = 2 gives Y
        // 64..940 and Cb/Cr 64..960; for 8 bits, shift = 0 gives 16..235 and 16..240.
        int shift = frameInfo.getBitsPerComponent() - 8;
        int yMin = 16 << shift;
        int yMax = 235 << shift;
        int cbcrMin = 16 << shift;
        int cbcrMax = 240 << shift;

        int srcRowBytes = 0;
        // Orientation 1: rows are read from the bottom up
        if (1 == imageInformationHeader.orientation)
        {
            // Bottom-up storage: for a height of 1080 and a width of 1920, rowBytes is 7680,
            // reading starts at 1079 × 7680 = 8,286,720, and the negative stride then moves up one
            // row for each output line.
            srcRowBytes = (height - 1) * rowBytes;
            rowBytes = -rowBytes;
        }

        for (int line = 0; height > line; ++line)
        {
            // rowByteOffset resets to the current source row for each line and advances one 4-byte
            // word per pixel.
            for (int pixel = 0, rowByteOffset = srcRowBytes; width > pixel; ++pixel, rowByteOffset += 4)
            {
                // 32-bit word: R in bits 31-22, G in bits 21-12, B in bits 11-2, bits 1-0 padding
                if (ByteOrder.LITTLE_ENDIAN == byteOrder)
                {
                    // least significant byte first
                    rgb[2] = (0 | (((imageData[rowByteOffset + 0] & 0xfc) >> 2) | ((imageData[rowByteOffset + 1] & 0xf) << 6))) / (double)(rgbMax - rgbMin);
                    rgb[1] = (0 | (((imageData[rowByteOffset + 1] & 0xf0) >> 4) | ((imageData[rowByteOffset + 2] & 0x3f) << 4))) / (double)(rgbMax - rgbMin);
                    rgb[0] = (0 | (((imageData[rowByteOffset + 2] & 0xc0) >> 6) | ((imageData[rowByteOffset + 3] & 0xff) << 2))) / (double)(rgbMax - rgbMin);
                }
                else
                {
                    // most significant byte first
                    rgb[0] = (0 | (((imageData[rowByteOffset + 0] & 0xff) << 2) | ((imageData[rowByteOffset + 1] & 0xc0) >> 6))) / (double)(rgbMax - rgbMin);
                    rgb[1] = (0 | (((imageData[rowByteOffset + 1] & 0x3f) << 4) | ((imageData[rowByteOffset + 2] & 0xf0) >> 4))) / (double)(rgbMax - rgbMin);
                    rgb[2] = (0 | (((imageData[rowByteOffset + 2] & 0xf) << 6) | ((imageData[rowByteOffset + 3] & 0xfc) >> 2))) / (double)(rgbMax - rgbMin);
                }

                double[] yCbCr = colorSpace.fromRGB(rgb);

                // The +0.5 offset centres chroma, so a Cb of 0 becomes 0.5 and lands at 64 +
                // (int)(0.5 × 896) = 512 for 10 bits.
                yCbCr[1] += 0.5;
                yCbCr[2] += 0.5;

                // The (int) cast truncates toward zero; a Y of 1.0 at 10 bits gives 64 + 876 =
                // 940.
                yData[line][pixel] = yMin + (int)(yCbCr[0] * (yMax - yMin));
                cbData[line][pixel] = cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin));
                crData[line][pixel] = cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin));
            }
            // Steps the source by one row, forward or backward according to the orientation sign
            // chosen above.
            srcRowBytes += rowBytes;
        }

        return frameBuffer;
    }
}
