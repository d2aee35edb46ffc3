package com.obvozo.frameData;

import com.obvozo.image.ColorSpaceYCbCr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class FileTypeMOV extends FileType implements TrackSelector {
	/**
	 * Media file currently open for sample reads; getMediaSample replaces it when the sample
	 * description changes, and close clears it.
	 */
	private File inputFile;
	/**
	 * Byte offset of the moov atom in the file last opened, recorded by open.
	 */
	private long moovAtomStart;
	/**
	 * Movie header shared by all tracks: its time scale converts media durations, its creation
	 * time stamps every track and media header, and its next id numbers new tracks; open and
	 * create each replace it.
	 */
	private MovieHeader movieHeader;
	
	/**
	 * Atom type codes: each constant holds the 32-bit code as it appears big-endian in an atom's
	 * type field, so a value read with getInt can be looked up with fromInt.
	 */
	enum AtomType{
		kAtomTypeNULL(0x00000000),
		kAtomTypeFTYP(0x66747970),
		kAtomTypeQT__(0x71742020),
		kAtomTypeFREE(0x66726565),
		kAtomTypeSKIP(0x736B6970),
		kAtomTypeWIDE(0x77696465),
		kAtomTypeMOOV(0x6D6F6F76),
		kAtomTypeCMOV(0x636D6F76),
		kAtomTypeRMRA(0x726D7261),
		kAtomTypePRFL(0x7072666C),
		kAtomType____(0x20202020),
		kAtomTypeMVBR(0x6D766272),
		kAtomTypeAVVB(0x61767662),
		kAtomTypeMABR(0x6D616272),
		kAtomTypeAVAB(0x61766162),
		kAtomTypeVFMT(0x76666D74),
		kAtomTypeAFMT(0x61666D74),
		kAtomTypeMVSZ(0x6D76737A),
		kAtomTypeTVSZ(0x7476737A),
		kAtomTypeVFPS(0x76667073),
		kAtomTypeTAFR(0x74616672),
		kAtomTypeAUSR(0x61757372),
		kAtomTypeACHC(0x61636863),
		kAtomTypeMVHD(0x6D766864),
		kAtomTypeCLIP(0x636C6970),
		kAtomTypeCRGN(0x6372676E),
		kAtomTypeUDTA(0x75647461),
		kAtomTypeTRAK(0x7472616B),
		kAtomTypeTKHD(0x746B6864),
		kAtomTypeEDTS(0x65647473),
		kAtomTypeELST(0x656C7374),
		kAtomTypeTREF(0x74726566),
		kAtomTypeSYNC(0x73796E63),
		kAtomTypeMDIA(0x6D646961),
		kAtomTypeMDHD(0x6D646864),
		kAtomTypeHDLR(0x68646C72),
		kAtomTypeVIDE(0x76696465),
		kAtomTypeSOUN(0x736F756E),
		kAtomTypeTMCD(0x746D6364),
		kAtomTypeALIS(0x616C6973),
		kAtomTypeMHLR(0x6D686C72),
		kAtomTypeDHLR(0x64686C72),
		kAtomTypeMINF(0x6D696E66),
		kAtomTypeVMHD(0x766D6864),
		kAtomTypeSMHD(0x736D6864),
		kAtomTypeGMHD(0x676D6864),
		kAtomTypeGMIN(0x676D696E),
		kAtomTypeTCMI(0x74636D69),
		kAtomTypeDINF(0x64696E66),
		kAtomTypeDREF(0x64726566),
		kAtomTypeRSRC(0x72737263),
		kAtomTypeURL_(0x75726C20),
		kAtomTypeSTBL(0x7374626C),
		kAtomTypeSTSD(0x73747364),
		kAtomTypeSTTS(0x73747473),
		kAtomTypeSTSS(0x73747373),
		kAtomTypeSTSC(0x73747363),
		kAtomTypeSTSZ(0x7374737A),
		kAtomTypeSTCO(0x7374636F),
		kAtomTypeSTSH(0x73747368),
		kAtomTypeCO64(0x636F3634),
		kAtomTypeCOLR(0x636F6C72),
		kAtomTypeNCLC(0x6E636C63),
		kAtomTypeFIEL(0x6669656C),
		kAtomTypePASP(0x70617370),
		kAtomTypeCLAP(0x636C6170),
		kAtomTypeACLR(0x41434C52),
		kAtomTypeAPRG(0x41505247),
		kAtomTypeARES(0x41524553),
		kAtomTypeMDAT(0x6D646174),
		kAtomTypeAPPL(0x6170706C),
		kAtomTypeCMAK(0xA96D616B),
		kAtomTypeCMAL(0xA96D616C),
		kAtomTypeCSWR(0xA9737772),
		;

		private final int atomType;	
		
		private AtomType(int atomType_) {
			atomType = atomType_;
		}
		
		public Boolean compare(int atomType_) {
			return (atomType == atomType_); 
		}
		
		/**
		 * Linear search over the constants; an unknown code gives kAtomTypeNULL, which the
		 * parsers' switches send to their default branch, where the atom is skipped by its size.
		 */
		public static AtomType fromInt(int id){
		    for (AtomType world : values()){
		        if (world.compare(id)){
		            return world;
		        }
		    }
		    return AtomType.kAtomTypeNULL;
		}
	}
	
	/**
	 * Track kinds: the int id is what compare and fromInt use, while atomType is the handler
	 * subtype that getTrack and getTrackCount match against each track's media information.
	 */
	public enum TrackType {
		kTrackTypeVideo   (0, AtomType.kAtomTypeVIDE),
		kTrackTypeSound   (1, AtomType.kAtomTypeSOUN),
		kTrackTypeTimecode(2, AtomType.kAtomTypeTMCD),
		kTrackTypeUnknown (-1,AtomType.kAtomTypeNULL),
		;

		private final int trackType;
		private final AtomType atomType;
		
		private TrackType(int trackType_, AtomType atomType_) {
			trackType = trackType_;
			atomType = atomType_;
		}
		
		public Boolean compare(int atomType_) {
			return (trackType == atomType_); 
		}
		
		public static TrackType fromInt(int id){
		    for (TrackType world : values()){
		        if (world.compare(id)){
		            return world;
		        }
		    }
		    return TrackType.kTrackTypeUnknown;
		}
	}
	
	/**
	 * User data entries written into udta by close; create clears and seeds the list, and
	 * setSoftwareCreatorInfo appends to it.
	 */
	private ArrayList<UserData> udtaList = new ArrayList<UserData>();
	/**
	 * Tracks in file order when read, or creation order when written; addTrack returns an index
	 * into this list.
	 */
	private ArrayList<Track> trackList;
	/**
	 * In open, the ftyp atom copied from the file; in create, the 48-byte header that close
	 * patches and writes again at offset 0.
	 */
	private byte[] fileHeader = null;
	/**
	 * Id of the track that wrote the last sample; one value shared by all tracks, so switching
	 * tracks starts a new chunk.
	 */
	private int lastTrackId;
	
	/**
	 * Sound and timecode settings, set by setSoundInfo and setTimecodeInfo or by the sample
	 * descriptions that open parses; sound reads and description writes use them.
	 */
	private SoundInfo soundInfo;
	private TimecodeInfo timecodeInfo;

	/**
	 * Which track of a given type getTrack(type) returns; one value serves every track type.
	 */
	private int trackIndex = 0;

	/**
	 * Converts a Date to whole seconds counted from the Mac epoch, the time base written into the
	 * mvhd, tkhd and mdhd atoms.
	 */
	int toMacEpochTime(Date date_) {
		final int UNIX_EPOCH_START = 0;
		final int MAC_EPOCH_START = 2082844800;
		int seconds = (int)(date_.getTime() / 1000);
		// For present-day dates the sum exceeds Integer.MAX_VALUE and wraps negative, but putInt
		// still writes the 32-bit pattern of the unsigned seconds count.
		return (MAC_EPOCH_START + UNIX_EPOCH_START + seconds);
	}

	/**
	 * Unpacks v210 rows into the Y, Cb and Cr planes of a new buffer built from the same FrameInfo
	 * and frameBufferRequirements. Each group of six pixels takes four little-endian 32-bit words
	 * (16 bytes) holding three 10-bit values each, in the order Cb0 Y0 Cr0, Y1 Cb1 Y2, Cr1 Y3 Cb2,
	 * Y4 Cr2 Y5. Chroma goes to column x/2 because the data is 4:2:2.
	 */
	FrameBuffer unpack_v210 (FrameBuffer srcFrameBuffer_) {
		byte frameData[] = srcFrameBuffer_.rawData();
		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int yData[][] = frameBuffer.Y();
		int cbData[][] = frameBuffer.Cb();
		int crData[][] = frameBuffer.Cr();

		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
        // Rows are padded to a multiple of 48 pixels, which is 128 bytes; for width 1920, (1920 +
        // 47) / 48 = 40 and 40 * 128 = 5120 bytes per row.
        int srcRowBytes = ((((width + 47) / 48) * 128));
	
		int x, y, index = 0, srcRowOffset = 0;
		
		// The main loop covers whole six-pixel groups only; for width 1280, leftOver is 2 and the
		// loop stops at x = 1278, leaving the last two pixels to the branch after it.
		int leftOver = width % 6;
		width = (width / 6) * 6;

		for (y = 0 ; height > y ; y++) {
			index = srcRowOffset;
			for (x = 0 ; width > x ;) {

				// Each value is 10 bits of a little-endian word: bits 0-9 are byte 0 plus the low
				// 2 bits of byte 1, bits 10-19 the top 6 of byte 1 plus the low 4 of byte 2, and
				// bits 20-29 the top 4 of byte 2 plus the low 6 of byte 3.
				cbData[y][x / 2] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
				yData[y][x + 0] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
				crData[y][x / 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
				index += 4;

				yData[y][x + 1] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
				cbData[y][x / 2 + 1] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
				yData[y][x + 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
				index += 4;

				crData[y][x / 2 + 1] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
				yData[y][x + 3] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
				cbData[y][x / 2 + 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
				index += 4;

				yData[y][x + 4] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
				crData[y][x / 2 + 2] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
				yData[y][x + 5] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
				index += 4;
				
				x += 6;
			}
			
			// Each nested test reads remainder before decrementing it, so a remainder of 2 passes
			// the first two tests: it decodes Cb, Y0 and Cr from the next word and Y1 from the
			// word after.
			int remainder = leftOver;
			if (0 < remainder--) {

				cbData[y][x / 2] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
				yData[y][x + 0] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
				crData[y][x / 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
				index += 4;

				if (0 < remainder--) {
					yData[y][x + 1] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
					if (0 < remainder--) {
					
						cbData[y][x / 2 + 1] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
						yData[y][x + 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
						
						index += 4;
						
						crData[y][x / 2 + 1] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
						
						if (0 < remainder--) {
							yData[y][x + 3] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
							if (0 < remainder--) {
								cbData[y][x / 2 + 2] = ((frameData[index + 2] & 0xf0) >>> 4) | ((frameData[index + 3] & 0x3f) << 4);
								index += 4;
								
								yData[y][x + 4] = (frameData[index + 0] & 0xff) | ((frameData[index + 1] & 0x03) << 8);
								crData[y][x / 2 + 2] = ((frameData[index + 1] & 0xfc) >>> 2) | ((frameData[index + 2] & 0x0f) << 6);
							}
						}
					}
				}
			}

			// index restarts at the padded row start, so the padding after a row's last group is
			// stepped over however far the groups reached.
			srcRowOffset += srcRowBytes;
		}

		return frameBuffer;
	}

	/**
	 * Packs 4:2:2 planes into v210 rows, the inverse of unpack_v210, and throws
	 * InvalidParameterException for any other sampling. The result holds only raw bytes and is
	 * created with a null FrameInfo.
	 */
	FrameBuffer pack_v210 (FrameBuffer srcFrameBuffer_) {
		if (FrameInfo.eSampling.kSampling422 != srcFrameBuffer_.getFrameInfo().getSampling()) {
			throw new InvalidParameterException("Unsupported pixel sampling " + srcFrameBuffer_.getFrameInfo().getSampling().toString() + " for source frame buffer");
		}

		int yData[][] = srcFrameBuffer_.Y();
		int cbData[][] = srcFrameBuffer_.Cb();
		int crData[][] = srcFrameBuffer_.Cr();

		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
        int srcRowBytes = ((((width + 47) / 48) * 128));
	
		int x, y, index = 0, srcRowOffset = 0;
		
		// Java zero-fills the new array, so row padding up to srcRowBytes stays zero; for
		// 1920x1080 the buffer is 5120 * 1080 = 5529600 bytes.
		byte[] frameData = new byte[height * srcRowBytes];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(null, frameData, frameData.length);
		
		int leftOver = width % 6;
		width = (width / 6) * 6;
		
		for (y = 0 ; height > y ; y++) {
			index = srcRowOffset;
			for (x = 0 ; width > x;) {

				// Each four-byte step writes one little-endian word: the first value's low 8 bits,
				// then its top 2 bits with the second value's low 6, then the second's top 4 with
				// the third's low 4, then the third's top 6. The masks drop any bits above the
				// tenth.
				frameData[index++] = (byte)(cbData[y][x / 2] & 0xff);
				frameData[index++] = (byte)(((cbData[y][x / 2] >>> 8) & 0x03) | ((yData[y][x + 0] << 2) & 0xfc));
				frameData[index++] = (byte)(((yData[y][x + 0] >>> 6) & 0x0f) | ((crData[y][x / 2] << 4) & 0xf0));
				frameData[index++] = (byte)((crData[y][x / 2] >>> 4) & 0x3f);

				frameData[index++] = (byte)(yData[y][x + 1] & 0xff);
				frameData[index++] = (byte)(((yData[y][x + 1] >>> 8) & 0x03) | ((cbData[y][x / 2 + 1] << 2) & 0xfc));
				frameData[index++] = (byte)(((cbData[y][x / 2 + 1] >>> 6) & 0x0f) | ((yData[y][x + 2] << 4) & 0xf0));
				frameData[index++] = (byte)((yData[y][x + 2] >>> 4) & 0x3f);

				frameData[index++] = (byte)(crData[y][x / 2 + 1] & 0xff);
				frameData[index++] = (byte)(((crData[y][x / 2 + 1] >>> 8) & 0x03) | ((yData[y][x + 3] << 2) & 0xfc));
				frameData[index++] = (byte)(((yData[y][x + 3] >>> 6) & 0x0f) | ((cbData[y][x / 2 + 2] << 4) & 0xf0));
				frameData[index++] = (byte)((cbData[y][x / 2 + 2] >>> 4) & 0x3f);

				frameData[index++] = (byte)(yData[y][x + 4] & 0xff);
				frameData[index++] = (byte)(((yData[y][x + 4] >>> 8) & 0x03) | ((crData[y][x / 2 + 2] << 2) & 0xfc));
				frameData[index++] = (byte)(((crData[y][x / 2 + 2] >>> 6) & 0x0f) | ((yData[y][x + 5] << 4) & 0xf0));
				frameData[index++] = (byte)((yData[y][x + 5] >>> 4) & 0x3f);
				
				x += 6;
			}
			
			// A trailing partial group of 1 to 5 pixels is written by the nested branches below,
			// which complete the words they start with fixed filler bits where no samples remain.
			int remainder = leftOver;
			if (0 < remainder--) {
				frameData[index++] = (byte)(cbData[y][x / 2] & 0xff);
				frameData[index++] = (byte)(((cbData[y][x / 2] >>> 8) & 0x03) | ((yData[y][x + 0] << 2) & 0xfc));
				frameData[index++] = (byte)(((yData[y][x + 0] >>> 6) & 0x0f) | ((crData[y][x / 2] << 4) & 0xf0));
				frameData[index++] = (byte)((crData[y][x / 2] >>> 4) & 0x3f);

				if (1 < remainder--) {
					frameData[index++] = (byte)(yData[y][x + 1] & 0xff);
					frameData[index++] = (byte)(((yData[y][x + 1] >>> 8) & 0x03) | ((cbData[y][x / 2 + 1] << 2) & 0xfc));
					frameData[index++] = (byte)(((cbData[y][x / 2 + 1] >>> 6) & 0x0f) | ((yData[y][x + 2] << 4) & 0xf0));
					frameData[index++] = (byte)((yData[y][x + 2] >>> 4) & 0x3f);

					if (1 < remainder--) {
						frameData[index++] = (byte)(crData[y][x / 2 + 1] & 0xff);
						frameData[index++] = (byte)(((crData[y][x / 2 + 1] >>> 8) & 0x03) | ((yData[y][x + 3] << 2) & 0xfc));
						
						if (1 < remainder--) {
							frameData[index++] = (byte)(((yData[y][x + 3] >>> 6) & 0x0f) | ((cbData[y][x / 2 + 2] << 4) & 0xf0));
							frameData[index++] = (byte)((cbData[y][x / 2 + 2] >>> 4) & 0x3f);
							frameData[index++] = (byte)(yData[y][x + 4] & 0xff);
							frameData[index++] = (byte)(((yData[y][x + 4] >>> 8) & 0x03) | ((crData[y][x / 2 + 2] << 2) & 0xfc));
							frameData[index++] = (byte)(((crData[y][x / 2 + 2] >>> 6) & 0x0f) | 0);
							frameData[index++] = (byte)(0x04);
						}
						else {
							frameData[index++] = (byte)(((yData[y][x + 3] >>> 6) & 0x0f) | 0);
							frameData[index++] = (byte)(0x20);
						}
					}
					else {
						frameData[index++] = (byte)(crData[y][x / 2 + 1] & 0xff);
						frameData[index++] = (byte)(((crData[y][x / 2 + 1] >>> 8) & 0x03) | 0);
						frameData[index++] = (byte)(0x08);
						frameData[index++] = (byte)(0x04);
					}
				}
				else {
					frameData[index++] = (byte)(yData[y][x + 1] & 0xff);
					frameData[index++] = (byte)(((yData[y][x + 1] >>> 8) & 0x03) | 0);
					frameData[index++] = (byte)(0x08);
					frameData[index++] = (byte)(0x04);
				}
			}

			srcRowOffset += srcRowBytes;
		}

		return frameBuffer;
	}
	
	/**
	 * Unpacks 8-bit 2vuy data, four bytes per pixel pair in the order Cb, Y0, Cr, Y1, into the
	 * planes of a new buffer. For a 4:4:4 target the pair's chroma is copied to both pixels;
	 * otherwise it is stored once at column x/2.
	 */
	FrameBuffer unpack_2vuy (FrameBuffer srcFrameBuffer_) {
		byte frameData[] = srcFrameBuffer_.rawData();
		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int yData[][] = frameBuffer.Y();
		int cbData[][] = frameBuffer.Cb();
		int crData[][] = frameBuffer.Cr();
		int x, y, index = 0;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
		for (y = 0 ; height > y ; y++) {
			for (x = 0 ; width > x;) {
				
				yData[y][x] = frameData[index + 1] & 0xff;
				
				if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
					cbData[y][x] = frameData[index + 0] & 0xff;
					crData[y][x] = frameData[index + 2] & 0xff;
				}
				else {
					cbData[y][x >>> 1] = frameData[index + 0] & 0xff;
					crData[y][x >>> 1] = frameData[index + 2] & 0xff;
				}

				// index moves past Cb, Y0 and Cr. The test that follows always passes because x
				// was at least 0 before the increment, so it only moves x to the pair's second
				// pixel, whose Y is the fourth byte.
				index += 3; if (0 < ++x) {
					yData[y][x] = frameData[index++] & 0xff;
					
					if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
						cbData[y][x] = cbData[y][x - 1];
						crData[y][x] = crData[y][x - 1];
					}
					
					++x;
				}
			}
		}

		return frameBuffer;
	}
	
	/**
	 * Packs 4:2:2 planes into 2vuy bytes, the inverse of unpack_2vuy, and rejects other samplings
	 * with InvalidParameterException.
	 */
	FrameBuffer pack_2vuy (FrameBuffer srcFrameBuffer_) {
		if (FrameInfo.eSampling.kSampling422 != srcFrameBuffer_.getFrameInfo().getSampling()) {
			throw new InvalidParameterException("Unsupported pixel sampling " + srcFrameBuffer_.getFrameInfo().getSampling().toString() + " for source frame buffer");
		}

		int yData[][] = srcFrameBuffer_.Y();
		int cbData[][] = srcFrameBuffer_.Cb();
		int crData[][] = srcFrameBuffer_.Cr();

		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		// Two bytes per pixel: 1920x1080 gives 4147200 bytes, with no row padding.
		byte[] frameData = new byte[width * height * 2];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(null, frameData, frameData.length);
		
		int x, y, index = 0;

		for (y = 0 ; height > y ; y++) {
			
			for (x = 0 ; width > x;) {
				
				if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
					// The byte cast keeps only the low 8 bits, so the planes are expected to hold
					// 8-bit values; a 10-bit 940 would be stored as 172.
					frameData[index++] = (byte)cbData[y][x];
				}
				else {
					frameData[index++] = (byte)cbData[y][x >>> 1];
				}

				frameData[index++] = (byte)yData[y][x];

				if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
					frameData[index++] = (byte)crData[y][x];
				}
				else {
					frameData[index++] = (byte)crData[y][x >>> 1];
				}
				
				// As in unpack_2vuy, this test always passes; it moves x to the pair's second
				// pixel, which contributes only its Y byte under 4:2:2.
				if (0 < ++x) {
				
					if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
						frameData[index++] = (byte)((cbData[y][x - 1] + cbData[y][x]) / 2);
					}

					frameData[index++] = (byte)yData[y][x];
				
					if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling()) {
						frameData[index++] = (byte)((crData[y][x - 1] + crData[y][x]) / 2);
					}
					
					++x;
				}
			}
		}

		return frameBuffer;
	}
	
	/**
	 * Converts RAW_ pixels from RGB to video-range YCbCr through ColorSpaceYCbCr. Each pixel is
	 * three bytes, or four with a leading byte that is skipped. Pixels are handled in pairs so
	 * that a 4:2:2 target can share one chroma sample.
	 */
	FrameBuffer unpack_raw (FrameBuffer srcFrameBuffer_) {
		byte frameData[] = srcFrameBuffer_.rawData();
		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int yData[][] = frameBuffer.Y();
		int cbData[][] = frameBuffer.Cb();
		int crData[][] = frameBuffer.Cr();
		
		int x, y, index = 0;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		
		double rgb[] = new double[3];
		
		// Samples are divided by rgbMax; with 8 bits per component that is 255, so byte 255
		// becomes 1.0. Whatever the bit depth, each byte is masked to 0..255.
		int rgbMin = 0, rgbMax = (1 << frameInfo.getBitsPerComponent()) - 1;
		
		// Results are scaled into the 8-bit video ranges: Y from 16 to 235, Cb and Cr from 16 to
		// 240.
		int yMin = 16, yMax = 235;
		int cbcrMin = 16, cbcrMax = 240;
		
		for (y = 0 ; height > y ; y++) {
			for (x = 0 ; width > x;) {
				
				// With four components, the first byte of each pixel is stepped over and only the
				// next three are read, as R, G and B.
				if (4 == frameInfo.getNumberOfComponents()) {
					++index;
				}
				
				rgb[0] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
				rgb[1] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
				rgb[2] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
				
				double[] yCbCr = colorSpace.fromRGB(rgb);
				
				yCbCr[1] += 0.5;		// bias Cb up
				yCbCr[2] += 0.5;		// bias Cr up
				
				// After the 0.5 chroma bias, a Y of 1.0 maps to 16 + 219 = 235 and a Y of 0.5 to
				// 16 + 109 = 125. A chroma of 0 (0.5 after the bias) maps below to 16 + 112 = 128.
				yData[y][x] = yMin + (int)(yCbCr[0] * (yMax - yMin));
				
				if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling() || FrameInfo.eSampling.kSampling4444 == frameInfo.getSampling()) {
					cbData[y][x] = cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin));
					crData[y][x] = cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin));
				}
				else {
					cbData[y][x >>> 1] = cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin));
					crData[y][x >>> 1] = cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin));
				}
				
				++x;

				// When the width is odd and x has reached it, the pair's second pixel does not
				// exist and is skipped.
				if (x < width) {

					if (4 == frameInfo.getNumberOfComponents()) {
						++index;
					}
					
					rgb[0] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
					rgb[1] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
					rgb[2] = (double)((frameData[index++] & 0xff) - rgbMin) / (rgbMax - rgbMin);
				
					yCbCr = colorSpace.fromRGB(rgb);
				
					yCbCr[1] += 0.5;		// bias Cb up
					yCbCr[2] += 0.5;		// bias Cr up

					yData[y][x] = yMin + (int)(yCbCr[0] * (yMax - yMin));
					
					if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling() || FrameInfo.eSampling.kSampling4444 == frameInfo.getSampling()) {
						cbData[y][x] = cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin));
						crData[y][x] = cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin));
					}
					else {
						// Under 4:2:2 the shared chroma is the truncated mean of both pixels'
						// values: 128 and 131 give 129.
						cbData[y][x >>> 1] = (cbData[y][x >>> 1] + (cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin)))) / 2;
						crData[y][x >>> 1] = (crData[y][x >>> 1] + (cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin)))) / 2;
					}
					
					++x;
				}
			}
		}

		return frameBuffer;
	}
	
	/**
	 * Converts video-range YCbCr planes back to RGB bytes for RAW_ output, in pixel pairs, with
	 * one byte per component and numberOfComponents bytes per pixel.
	 */
	FrameBuffer pack_raw (FrameBuffer srcFrameBuffer_) {
		int yData[][] = srcFrameBuffer_.Y();
		int cbData[][] = srcFrameBuffer_.Cb();
		int crData[][] = srcFrameBuffer_.Cr();

		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		
		int x, y, index = 0;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		byte[] frameData = new byte[width * height * frameInfo.getNumberOfComponents()];
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(null, frameData, frameData.length);

		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		
		double yCbCr[] = new double[3];
		
		// The video ranges are scaled to the component depth. For 10 bits, shift 2 gives Y from 64
		// to 940 and chroma from 64 to 960; for 8 bits the ranges stay 16..235 and 16..240.
		int shift = frameInfo.getBitsPerComponent() - 8;
		int yMin = 16 << shift, yMax = 235 << shift;
		int cbcrMin = 16 << shift, cbcrMax = 240 << shift;

		int rgbMin = 0, rgbMax = 255;

		for (y = 0 ; height > y ; y++) {
			for (x = 0 ; width > x;) {
				
				// Y is normalised to 0..1 within its range: 8-bit 235 gives 1.0 and 125 gives
				// about 0.50.
				yCbCr[0] = (double)(yData[y][x] - yMin) / (yMax - yMin);
				
				if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling() || FrameInfo.eSampling.kSampling4444 == frameInfo.getSampling()) {
					yCbCr[1] = (double)(cbData[y][x] - cbcrMin) / (cbcrMax - cbcrMin);
					yCbCr[2] = (double)(crData[y][x] - cbcrMin) / (cbcrMax - cbcrMin);
				}
				else {
					yCbCr[1] = (double)(cbData[y][x >>> 1] - cbcrMin) / (cbcrMax - cbcrMin);
					yCbCr[2] = (double)(crData[y][x >>> 1] - cbcrMin) / (cbcrMax - cbcrMin);
				}
				
				// Subtracting 0.5 undoes the bias added in unpack_raw, centring chroma on zero
				// before toRGB.
				yCbCr[1] -= 0.5;
				yCbCr[2] -= 0.5;

				double rgb[] = colorSpace.toRGB(yCbCr);

				// A four-component pixel gets a leading byte of 255 ahead of red, green and blue,
				// in the position unpack_raw skips.
				if(4 == frameInfo.getNumberOfComponents()) {
					frameData[index++] = (byte)(rgbMax);
				}
				
				// The double is narrowed to int and then to its low 8 bits, so 255.0 is stored as
				// 0xFF; values outside 0..255 from toRGB are not clamped and wrap.
				frameData[index++] = (byte)(rgbMin + rgb[0] * (rgbMax - rgbMin));		//red
				frameData[index++] = (byte)(rgbMin + rgb[1] * (rgbMax - rgbMin));		//green
				frameData[index++] = (byte)(rgbMin + rgb[2] * (rgbMax - rgbMin));		//blue
				
				++x;

				if (x < width) {
					
					yCbCr[0] = (double)(yData[y][x] - yMin) / (yMax - yMin);
					
					// Under 4:2:2 the second pixel updates only Y, so toRGB reuses the chroma from
					// the first pixel of the pair, which is already unbiased in yCbCr.
					if (FrameInfo.eSampling.kSampling444 == frameInfo.getSampling() || FrameInfo.eSampling.kSampling4444 == frameInfo.getSampling()) {
						yCbCr[1] = (double)(cbData[y][x] - cbcrMin) / (cbcrMax - cbcrMin);
						yCbCr[2] = (double)(crData[y][x] - cbcrMin) / (cbcrMax - cbcrMin);
						
						yCbCr[1] -= 0.5;
						yCbCr[2] -= 0.5;
					}

					rgb = colorSpace.toRGB(yCbCr);
					
					if(4 == this.frameInfo.getNumberOfComponents()) {
						frameData[index++] = (byte)(rgbMax);
					}

					frameData[index++] = (byte)(rgbMin + rgb[0] * (rgbMax - rgbMin));		//red
					frameData[index++] = (byte)(rgbMin + rgb[1] * (rgbMax - rgbMin));		//green
					frameData[index++] = (byte)(rgbMin + rgb[2] * (rgbMax - rgbMin));		//blue
					
					++x;
				}
			}
		}

		return frameBuffer;
	}
	
	/**
	 * Unpacks b64a data into the A, R, G and B planes. Each pixel is four big-endian 16-bit
	 * samples in the order A, R, G, B, with no row padding. Masking with 0xFFFF turns each signed
	 * short into 0..65535.
	 */
	FrameBuffer unpack_b64a (FrameBuffer srcFrameBuffer_) {
		byte frameData[] = srcFrameBuffer_.rawData();
		ByteBuffer bb = ByteBuffer.wrap(frameData);
		bb.order(ByteOrder.BIG_ENDIAN);
		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int bData[][] = frameBuffer.B();
		int gData[][] = frameBuffer.G();
		int rData[][] = frameBuffer.R();
		int aData[][] = frameBuffer.A();
		
		int x, y;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
		for (y = 0 ; height > y ; y++) {
			for (x = 0 ; width > x;) {
				
				aData[y][x] = bb.getShort() & 0xFFFF;
				rData[y][x] = bb.getShort() & 0xFFFF;
				gData[y][x] = bb.getShort() & 0xFFFF;
				bData[y][x] = bb.getShort() & 0xFFFF;

				++x; if (x < width) {

					aData[y][x] = bb.getShort() & 0xFFFF;
					rData[y][x] = bb.getShort() & 0xFFFF;
					gData[y][x] = bb.getShort() & 0xFFFF;
					bData[y][x] = bb.getShort() & 0xFFFF;

					++x;
				}
			}
		}

		return frameBuffer;
	}
	
	/**
	 * Packs the A, R, G and B planes into big-endian b64a, eight bytes per pixel in A, R, G, B
	 * order; the short casts keep the low 16 bits of each plane value.
	 */
	FrameBuffer pack_b64a (FrameBuffer srcFrameBuffer_) {
		int bData[][] = srcFrameBuffer_.B();
		int gData[][] = srcFrameBuffer_.G();
		int rData[][] = srcFrameBuffer_.R();
		int aData[][] = srcFrameBuffer_.A();

		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		
		int x, y;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		byte[] frameData = new byte[width * height * 4 * 2];		//4 16-bit channels
		ByteBuffer bb = ByteBuffer.wrap(frameData);
		bb.order(ByteOrder.BIG_ENDIAN);
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(null, frameData, frameData.length);

		for (y = 0 ; height > y ; y++) {
			for (x = 0 ; width > x;) {

				short unsignedSample;
				// A buffer without an alpha plane gets 0x7FFF for every alpha sample.
				if(null != aData) {
					unsignedSample = (short)aData[y][x];
				}else {
					unsignedSample = (short)0x7FFF;
				}
				bb.putShort(unsignedSample);
				
				unsignedSample = (short)rData[y][x];
				bb.putShort(unsignedSample);
				unsignedSample = (short)gData[y][x];
				bb.putShort(unsignedSample);
				unsignedSample = (short)bData[y][x];
				bb.putShort(unsignedSample);
				
				
				++x;

				if (x < width) {
					if(null != aData) {
						unsignedSample = (short)aData[y][x];
					}else {
						unsignedSample = (short)0x7FFF;
					}
					bb.putShort(unsignedSample);
					
					unsignedSample = (short)rData[y][x];
					bb.putShort(unsignedSample);
					unsignedSample = (short)gData[y][x];
					bb.putShort(unsignedSample);
					unsignedSample = (short)bData[y][x];
					bb.putShort(unsignedSample);
					
					
					++x;
				}
			}
		}

		return frameBuffer;
	}

	/**
	 * Converts R10k pixels, one big-endian 32-bit word each, from 10-bit RGB to 10-bit video-range
	 * YCbCr. Cb and Cr are stored for every pixel at [y][x], with no subsampling.
	 */
	FrameBuffer unpack_R10k (FrameBuffer srcFrameBuffer_) {
		byte frameData[] = srcFrameBuffer_.rawData();
		FrameInfo frameInfo = srcFrameBuffer_.getFrameInfo();
		FrameBuffer frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, frameBufferRequirements);
		int yData[][] = frameBuffer.Y();
		int cbData[][] = frameBuffer.Cb();
		int crData[][] = frameBuffer.Cr();
		
		int x, y, index = 0;
		
		int width = frameInfo.getWidth();
		int height = frameInfo.getHeight();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(width, height);
		
		double rgb[] = new double[3];
		
		int rgbMin = 0, rgbMax = (1 << frameInfo.getBitsPerComponent()) - 1;
		
		int yMin = 64, yMax = 940;
		int cbcrMin = 64, cbcrMax = 960;
		
		// Rows are padded to a multiple of four pixels of four bytes each: width 1918 gives ((1918
		// + 3) >>> 2) << 4 = 7680 bytes, the same as 1920 pixels.
		int srcRowBytes = ((width + 3) >>> 2) << 4;
		int srcRowOffset = 0;
		
		for (y = 0 ; height > y ; y++) {
			index = srcRowOffset;
			for (x = 0 ; width > x;) {
								
				// R is bits 31-22 of the word (byte 0 plus the top 2 bits of byte 1), G is bits
				// 21-12 and B is bits 11-2; the low 2 bits are unused. With 10 bits, rgbMax is
				// 1023, so an R of 1023 becomes 1.0.
				rgb[0] = (double)((((frameData[index + 0] & 0xff) << 2) | (((frameData[index + 1] & 0xC0) >>> 6) - rgbMin))) / (rgbMax - rgbMin);
				rgb[1] = (double)((((frameData[index + 1] & 0x3F) << 4) | (((frameData[index + 2] & 0xF0) >>> 4) - rgbMin))) / (rgbMax - rgbMin);
				rgb[2] = (double)((((frameData[index + 2] & 0x0F) << 6) | (((frameData[index + 3] & 0xFC) >>> 2) - rgbMin))) / (rgbMax - rgbMin);
				
				index += 4;
				
				double[] yCbCr = colorSpace.fromRGB(rgb);
				
				yCbCr[1] += 0.5;		// bias Cb up
				yCbCr[2] += 0.5;		// bias Cr up
				
				// Scaling uses the 10-bit video ranges, Y from 64 to 940 and chroma from 64 to
				// 960; a chroma of 0 (0.5 after the bias) gives 64 + 448 = 512.
				yData[y][x] = yMin + (int)(yCbCr[0] * (yMax - yMin));
				cbData[y][x] = cbcrMin + (int)(yCbCr[1] * (cbcrMax - cbcrMin));
				crData[y][x] = cbcrMin + (int)(yCbCr[2] * (cbcrMax - cbcrMin));
				
				++x;
			}
			
			srcRowOffset += srcRowBytes;
		}

		return frameBuffer;
	}

    /**
     * Common shape of the stsd entries. read parses one entry at an absolute offset in the moov
     * buffer without moving the buffer's position. write appends one entry at the position. size
     * must equal the bytes write emits, because close allocates the moov array from these sizes.
     */
    interface SampleDescription {
		void read(ByteBuffer bb_, int offset);
		void write(ByteBuffer bb_);
		int getDataReferenceIndex();
		int size();
	}

    /**
     * One video stsd entry. Parsing fills the shared frameInfo from the fixed fields, the data
     * format and any colr, fiel, pasp, clap or ares extension atoms that follow. Writing
     * reproduces the fixed 86-byte layout, then the extensions, then a 6-byte terminator.
     */
    class VideoSampleDescription implements SampleDescription {
    	
		int dataReferenceIndex;
		FrameInfo.eDataFormatType dataFormatType;
		
		// extension list
		ArrayList<ExtensionAtom> extensionList;

		public void read(ByteBuffer bb_, int offset) {
			// Offsets in the entry: size at 0, format at 4, data reference index at 14, width and
			// height at 32 and 34, depth at 82, and extensions from 86.
			int sampleDescriptionSize = bb_.getInt(offset + 0);
			
			int dataFormat = bb_.getInt(offset + 4);
			
			dataReferenceIndex = bb_.getShort(offset + 14);
			
			// An entry under 86 bytes lacks the fixed video fields, and read throws
			// InvalidParameterException for it.
			if (86 <= sampleDescriptionSize) {
				short width = bb_.getShort(offset + 32);
				short height = bb_.getShort(offset + 34);
				short depth = bb_.getShort(offset + 82);
				
				int bytesRemaining = sampleDescriptionSize - 86;
				
				offset += 86;
				
				// Extension atoms are walked by their own size fields while more than an 8-byte
				// header remains; unknown types are passed over by their size.
				while (8 < bytesRemaining) {
					int extensionAtomSize = bb_.getInt(offset + 0);
					int extensionAtomType = bb_.getInt(offset + 4);
					// a damaged size would never move on to the next atom
					if (8 > extensionAtomSize) {
						break;
					}
					
					ExtensionAtom atom;
					// ACLR and APRG atoms hit the default branch and are skipped. The ARES atom
					// alone becomes an AvidDNxHDExtensions, whose write emits all three atoms
					// again.
					switch (AtomType.fromInt(extensionAtomType)) {
						case kAtomTypeCOLR:
							atom =  new ColrExtension();
							break;
							
						case kAtomTypeFIEL:
							atom = new FielExtension();
							break;
							
						case kAtomTypePASP:
							atom = new PaspExtension();
							break;
							
						case kAtomTypeCLAP:
							atom = new ClapExtension();
							break;
							
						case kAtomTypeARES:
							atom = new AvidDNxHDExtensions();
							break;
							
						default:
							atom = null;
							break;
						}
					
					if (null != atom) {
						atom.read(bb_, offset, extensionAtomSize);
				
						addExtension(atom);
					}
					
					// A size larger than what is left drives bytesRemaining negative and ends the
					// loop.
					bytesRemaining -= extensionAtomSize;
					offset += extensionAtomSize;
				}
				
				int bitsPerComponent = 0;
				int numberOfComponents = 3;
				FrameInfo.eSampling sampling;
				FrameInfo.eColorModel colorModel;
				// The format sets bits per component, component count (3 unless changed), sampling
				// and colour model. The AVDN cases use placeholders that the ares extension
				// replaces in configureFrameInfo.
				dataFormatType = FrameInfo.eDataFormatType.fromInt(dataFormat);
				switch (dataFormatType) {
					case kDataFormatTypeAPCO:
					case kDataFormatTypeAPCS:
					case kDataFormatTypeAPCN:
					case kDataFormatTypeAPCH:
						bitsPerComponent = 10;
						sampling = FrameInfo.eSampling.kSampling422;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatTypeAP4H:
						bitsPerComponent = 10;
						sampling = FrameInfo.eSampling.kSampling444;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;
						
					case kDataFormatTypeAP4X:
						bitsPerComponent = 12;
						sampling = FrameInfo.eSampling.kSampling444;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatTypeAVDN440X:
					case kDataFormatTypeAVDN220X:
					case kDataFormatTypeAVDN220:
					case kDataFormatTypeAVDN145:
					case kDataFormatTypeAVDN100:
					case kDataFormatTypeAVDN36:
						bitsPerComponent = 1;
						sampling = FrameInfo.eSampling.kSamplingUnknown;
						colorModel = FrameInfo.eColorModel.kColorModelUnknown;
						break;

					case kDataFormatTypeV210:
						bitsPerComponent = 10;
						sampling = FrameInfo.eSampling.kSampling422;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatType2VUY:
						bitsPerComponent = 8;
						sampling = FrameInfo.eSampling.kSampling422;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatTypeRAW_:
						// For RAW_, the depth sets the layout: 24 means three 8-bit components at
						// 4:4:4, 32 means four at 4:4:4:4, and any other depth leaves sampling
						// null.
						if (24 == depth) {
							bitsPerComponent = 8;
							sampling = FrameInfo.eSampling.kSampling444;
						}
						else
							if (32 == depth) {
								bitsPerComponent = 8;
								numberOfComponents = 4;
								sampling = FrameInfo.eSampling.kSampling4444;
							}
							else {
								bitsPerComponent = 0;
								sampling = null;
							}
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatTypeR10K:
						bitsPerComponent = 10;
						sampling = FrameInfo.eSampling.kSampling444;
						colorModel = FrameInfo.eColorModel.kColorModelYCbCr;
						break;

					case kDataFormatTypeB64A:
						bitsPerComponent = 16;
						numberOfComponents = 4;
						sampling = FrameInfo.eSampling.kSampling4444;
						colorModel = FrameInfo.eColorModel.kColorModelRGB;
						break;
					
					default:
						bitsPerComponent = 0;
						sampling = null;
						colorModel = null;
						
						System.out.println("WARNING: Unknown video data format type.");
						break;
				}
				// The result replaces the shared frameInfo field, so when several video entries
				// are read, readFrame uses the last one.
				frameInfo = new FrameInfo(width, height, bitsPerComponent, numberOfComponents, sampling, colorModel, dataFormatType);
			}
			else
				throw new InvalidParameterException("not enough data in sample description");
			
			// Extensions run after the FrameInfo exists: fiel sets field type and order, pasp the
			// pixel aspect ratio, and ares the format, depth, sampling and colour model.
			if (null != extensionList) {
				for (ExtensionAtom atom : extensionList) {
					atom.configureFrameInfo(frameInfo);
				}
			}
		}
		
		/**
		 * Writes one entry in the layout read expects, using the extension list built by
		 * setFrameInfo. The 16 + 70 fixed bytes, the extensions and the 6 terminator bytes add up
		 * to size().
		 */
		public void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(dataFormatType.getType());
			bb_.putInt(0);
			bb_.putShort((short)0);
			bb_.putShort((short)dataReferenceIndex);
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			bb_.putInt(AtomType.kAtomTypeAPPL.atomType);
			bb_.putInt(0);
			bb_.putInt(1023);
			bb_.putShort((short)frameInfo.getWidth());
			bb_.putShort((short)frameInfo.getHeight());
			bb_.putInt(0x480000);
			bb_.putInt(0x480000);
			bb_.putInt(0);
			bb_.putShort((short)0x0001);
			// The format name fills a 32-byte field: a length byte, then 31 bytes of characters
			// padded with zeros. Characters past the 31st are dropped while the length byte still
			// counts them.
			final String dataFormatDescription = dataFormatType.getDescription();
			bb_.put((byte)dataFormatDescription.length());
			for(int i=0;i<31;i++) {
				if(dataFormatDescription.length() > i) {
					bb_.put((byte)dataFormatDescription.charAt(i));
				}else {
					bb_.put((byte)0);
				}
			}
			// Depth is written as 32 for four-component frames and 24 otherwise, the two depths
			// read maps back to RAW_ layouts.
			bb_.putShort((short)(4 == frameInfo.getNumberOfComponents() ? 32 : 24));
			bb_.putShort((short)0xFFFF);
			for(ExtensionAtom atom : extensionList) {
				atom.write(bb_);
			}
			bb_.putInt(0); //terminator
			bb_.putShort((short)0); //terminator
		}
		
		public int getDataReferenceIndex() {
			return dataReferenceIndex;
		}
		
		FrameInfo.eDataFormatType getDataFormatType() {
			return dataFormatType;
		}
		
		/**
		 * The list is created on first use, so an entry without extensions keeps a null
		 * extensionList, which read and findExtension allow for.
		 */
		void addExtension(ExtensionAtom extension_) {
			if (null == extensionList) {
				extensionList = new ArrayList<ExtensionAtom>();
			}
			
			extensionList.add(extension_);
		}
		
		/**
		 * Returns the first extension of the given type, or null when there is none or no list
		 * exists.
		 */
		ExtensionAtom findExtension(AtomType type_) {
			ExtensionAtom extensionAtom = null;
			
			if (null != extensionList) {
				for (ExtensionAtom atom : extensionList) {
					if (atom.getType() == type_) {
						extensionAtom = atom;
						break;
					}
				}
			}
			return(extensionAtom);
		}

		/**
		 * 16 header bytes plus 70 fixed video fields make the 86 at which read starts scanning
		 * extensions.
		 */
		@Override
		public int size() {
			int size = 16; // size + type + reserved + data reference index
			size += 70; // fixed video sample description fields
			for(ExtensionAtom atom : extensionList) {
				size += atom.size();
			}
			size += 6; // terminator
			return size;
		}

		/**
		 * Each extension atom reads itself from an absolute offset with its declared size, writes
		 * its full atom including the 8-byte header, and reports its type and written size.
		 * configureFrameInfo lets it adjust the FrameInfo after parsing.
		 */
		abstract class ExtensionAtom {
			abstract void read(ByteBuffer bb_, int offset, int atomSize);
		    abstract void write(ByteBuffer bb_);
		    abstract AtomType getType();
			abstract void configureFrameInfo(FrameInfo frameInfo_);
		    abstract int size();
		}
		
		/**
		 * A colr atom of type nclc holds three 16-bit indexes after the 8-byte header and the
		 * 4-byte parameter type, 18 bytes in all.
		 */
		class ColrExtension extends ExtensionAtom {
		    final private static int SIZE = 18;

			private short primariesIndex;
			private short transferFunctionIndex;
			private short matrixIndex;
		    
		    ColrExtension() {
		    }
		    
		    /**
		     * Picks the indexes from the frame size. Frames under 1000 pixels wide get transfer 1
		     * and matrix 6, with primaries 5 when taller than 486 and 6 otherwise (720x576 gives
		     * 5, 720x486 gives 6). Wider frames get 1, 1, 1.
		     */
		    ColrExtension(FrameInfo frameInfo_) {
		    	if (1000 > frameInfo_.getWidth()) {
		    		primariesIndex = (short)((486 < frameInfo_.getHeight()) ? 5 : 6);
		    		transferFunctionIndex = 1;
		    		matrixIndex = 6;
		    	}
		    	else {
		    		primariesIndex = 1;
		    		transferFunctionIndex = 1;
		    		matrixIndex = 1;
		    	}
		    }
		    
		    @Override
			void read(ByteBuffer bb_, int offset, int atomSize) {
				// An atom shorter than 18 bytes leaves the fields at zero.
				if (SIZE <= atomSize) {
		    		primariesIndex = bb_.getShort(offset + 12);
		    		transferFunctionIndex = bb_.getShort(offset + 14);
		    		matrixIndex = bb_.getShort(offset + 16);
		    	}
			}
		    
		    @Override
		    AtomType getType() {
		    	return(AtomType.kAtomTypeCOLR);
		    }
		    
		    @Override
			void configureFrameInfo(FrameInfo frameInfo_) {
				// nothing to do here
			}
		    
		    @Override
		    void write(ByteBuffer bb_) {
		    	bb_.putInt(SIZE); // size
		    	bb_.putInt(AtomType.kAtomTypeCOLR.atomType); // 'colr'
		    	bb_.putInt(AtomType.kAtomTypeNCLC.atomType); // color parameter type = 'nclc'
		    	
		    	// put indexes of primary colors, transfer function, and transform
		    	bb_.putShort(primariesIndex);
		    	bb_.putShort(transferFunctionIndex);
		    	bb_.putShort(matrixIndex);
		    }		    
		    
		    @Override
		    int size() {
		    	return(SIZE);
		    }
		}
		
		/**
		 * A fiel atom holds a field count byte and a field order byte after the 8-byte header, 10
		 * bytes in all.
		 */
		class FielExtension extends ExtensionAtom {
		    final private static int SIZE = 10;
		    
		    private byte fieldCount;
		    private byte fieldOrder;

		    FielExtension() {
		    }
		    
		    /**
		     * Progressive frames get count 1 and order 0. Interlaced frames get count 2, with
		     * order 9 for top field first and 14 otherwise, values configureFrameInfo maps back.
		     */
		    FielExtension(FrameInfo frameInfo_) {
		    	if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo_.getFieldType()) {
		    		fieldCount = 1;
		    		fieldOrder = 0;
		    	}
		    	else {
		    		fieldCount = 2;
		    		fieldOrder = (byte)((FrameInfo.eFieldOrder.kFieldOrderTop == frameInfo_.getFieldOrder()) ? 9 : 14);
		    	}
		    }
		    
		    @Override
		    void read(ByteBuffer bb_, int offset, int atomSize) {
		    	if (SIZE <= atomSize) {
		    		fieldCount = bb_.get(offset + 8);
		    		fieldOrder = bb_.get(offset + 9);
		    	}
		    }
		    
		    @Override
		    void write(ByteBuffer bb_) {
		    	bb_.putInt(SIZE); // fiel size
		    	bb_.putInt(AtomType.kAtomTypeFIEL.atomType); // fiel
		    	bb_.put(fieldCount); // field count
		    	bb_.put(fieldOrder); // field ordering
		    }
		    
		    @Override
		    AtomType getType() {
		    	return(AtomType.kAtomTypeFIEL);
		    }
		    
		    @Override
			void configureFrameInfo(FrameInfo frameInfo_) {
		    	// Count 1 means progressive. With two fields, orders 1 or 9 map to top first, 6 or
		    	// 14 to bottom first, and any other value to single.
		    	if (1 == fieldCount) {
		    		frameInfo_.setFieldType(FrameInfo.eFieldType.kFieldTypeProgressive);
		    		frameInfo_.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderSingle);
		    	}
		    	else {
		    		frameInfo_.setFieldType(FrameInfo.eFieldType.kFieldTypeInterlaced);
		    		if ((1 == fieldOrder) || (9 == fieldOrder)) {
		    			frameInfo_.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderTop);
		    		}
		    		else
		    			if ((6 == fieldOrder) || (14 == fieldOrder)) {
			    			frameInfo_.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderBottom);
		    			}
			    		else {
				    		frameInfo_.setFieldOrder(FrameInfo.eFieldOrder.kFieldOrderSingle);
			    		}
		    	}
			}

		    @Override
		    int size() {
		    	return(SIZE);
		    }
		}
		
		/**
		 * A pasp atom holds horizontal and vertical spacing as two 32-bit ints after the header,
		 * 16 bytes in all; parsing copies them into the FrameInfo pixel aspect ratio.
		 */
		class PaspExtension extends ExtensionAtom {
		    final private static int SIZE = 16;

		    private int hSpacing;
		    private int vSpacing;

		    PaspExtension() {
		    }
		    
		    /**
		     * The two spacings come from the first two entries of getPixelAspectRatio().
		     */
		    PaspExtension(FrameInfo frameInfo_) {
		    	hSpacing = frameInfo_.getPixelAspectRatio()[0];
		    	vSpacing = frameInfo_.getPixelAspectRatio()[1];
		    }
		    
		    @Override
			void read(ByteBuffer bb_, int offset, int atomSize) {
				if (SIZE <= atomSize) {
		    		hSpacing = bb_.getInt(offset + 8);
		    		vSpacing = bb_.getInt(offset + 12);
				}
			}
		    
		    @Override
		    void write(ByteBuffer bb_) {
		    	bb_.putInt(SIZE); // pasp size
		    	bb_.putInt(AtomType.kAtomTypePASP.atomType); // pasp
		    	bb_.putInt(hSpacing);
		    	bb_.putInt(vSpacing);
		    }
		    
		    @Override
		    AtomType getType() {
		    	return(AtomType.kAtomTypePASP);
		    }

		    @Override
			void configureFrameInfo(FrameInfo frameInfo_) {
				frameInfo_.setPixelAspectRatio(hSpacing, vSpacing);
			}

		    @Override
		    int size() {
		    	return(SIZE);
		    }
		}
		
		/**
		 * A clap atom holds four numerator/denominator pairs for width, height, horizontal offset
		 * and vertical offset, 40 bytes in all. It is parsed and written back but leaves the
		 * FrameInfo unchanged.
		 */
		class ClapExtension extends ExtensionAtom {
		    final private static int SIZE = 40;
		    
		    private int widthNumerator	= 0;
		    private int widthDenominator	= 1;
		    private int heightNumerator	= 0;
		    private int heightDenominotor	= 1;
		    private int hOffsetNumerator	= 0;
		    private int hOffsetDenominator	= 1;
		    private int vOffsetNumerator	= 0;
		    private int vOffsetDenominator	= 1;

		    ClapExtension() {
		    }
		    
		    /**
		     * Built from a FrameInfo, the width and height numerators take the frame size over
		     * denominators of 1, and both offsets stay 0/1.
		     */
		    ClapExtension(FrameInfo frameInfo_) {
		    	widthNumerator = frameInfo_.getWidth();
		    	heightNumerator = frameInfo_.getHeight();
		    }
		    
		    @Override
			void read(ByteBuffer bb_, int offset, int atomSize) {
				if (SIZE <= atomSize) {
		    		widthNumerator	= bb_.getInt(offset + 8);
		    		widthDenominator	= bb_.getInt(offset + 12);
		    		heightNumerator	= bb_.getInt(offset + 16);
		    		heightDenominotor	= bb_.getInt(offset + 20);
		    		hOffsetNumerator	= bb_.getInt(offset + 24);
		    		hOffsetDenominator	= bb_.getInt(offset + 28);
		    		vOffsetNumerator	= bb_.getInt(offset + 32);
		    		vOffsetDenominator	= bb_.getInt(offset + 36);
				}
			}
		    
		    @Override
		    void write(ByteBuffer bb_) {
				bb_.putInt(SIZE); // clap atom size
				bb_.putInt(AtomType.kAtomTypeCLAP.atomType); // clap
				bb_.putInt(widthNumerator);
				bb_.putInt(widthDenominator);
				bb_.putInt(heightNumerator);
				bb_.putInt(heightDenominotor);
				bb_.putInt(hOffsetNumerator);
				bb_.putInt(hOffsetDenominator);
				bb_.putInt(vOffsetNumerator);
				bb_.putInt(vOffsetDenominator);
		    }
		    
		    @Override
		    AtomType getType() {
		    	return(AtomType.kAtomTypeCLAP);
		    }

		    @Override
			void configureFrameInfo(FrameInfo frameInfo_) {
				// nothing to do here
			}

		    @Override
		    int size() {
		    	return(SIZE);
		    }
		}
			
		/**
		 * Stands for the ares atom when reading and for the aclr, aprg and ares trio when writing,
		 * 24 + 24 + 120 = 168 bytes. The compression ID ties frame size, scan type and AVDN format
		 * together in both directions.
		 */
		class AvidDNxHDExtensions extends ExtensionAtom {
			private final static int SIZE_ACLR = 24;
			private final static int SIZE_APRG = 24;
			private final static int SIZE_ARES = 120;
			private int width;
			private int height;
			private int compressionID;
			private int fieldCount;
			private int x2;
			
			AvidDNxHDExtensions() {
			}
			
			/**
			 * Looks up the compression ID from width, field type, sampling, colour model and AVDN
			 * format. A 1920-wide progressive 4:2:2 YCbCr frame in kDataFormatTypeAVDN220 gets
			 * 1238; a 1280-wide 4:2:2 YCbCr frame in AVDN145 gets 1252.
			 */
			AvidDNxHDExtensions(FrameInfo frameInfo_) {
				compressionID = 0;
				
		    	if (1920 == frameInfo_.getWidth()) {							// 1920x1080
			        if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo_.getFieldType()) {	// 1080p
			        	if (FrameInfo.eSampling.kSampling422 != frameInfo_.getSampling()) {
			        		if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN440X == frameInfo_.getDataFormatType()) {		// ARGB
			        			compressionID = 1256;
			        		}
			        	}
			        	else
			        		if ((FrameInfo.eSampling.kSampling422 == frameInfo_.getSampling()) && (FrameInfo.eColorModel.kColorModelYCbCr == frameInfo_.getColorModel())) {		// YCbCr
			        			if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220X == frameInfo_.getDataFormatType()) {
			        				compressionID = 1235;
							        }
			        			else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220 == frameInfo_.getDataFormatType()) {
							        compressionID = 1238;
							    }
			        			else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN145 == frameInfo_.getDataFormatType()) {
							        compressionID = 1237;
							    }
			        			else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN36 == frameInfo_.getDataFormatType()) {
							        compressionID = 1253;		// DNxHR
			        			}
			        		}
			    }
			    else {		// 1080i
			        if ((FrameInfo.eSampling.kSampling422 == frameInfo_.getSampling()) && (FrameInfo.eColorModel.kColorModelYCbCr == frameInfo_.getColorModel())) {		// YCbCr
			        	if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220X == frameInfo_.getDataFormatType()) {
			        		compressionID = 1241;
			        	}
			        	else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220 == frameInfo_.getDataFormatType()) {
			        		compressionID = 1243;
			        	}
			        	else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN145 == frameInfo_.getDataFormatType()) {
			        		compressionID = 1242;
			        	}
			        }
			    }
			}
		    else
		    	if (1280 == frameInfo_.getWidth()) {							// 1280x720
			    	if ((FrameInfo.eSampling.kSampling422 == frameInfo_.getSampling()) && (FrameInfo.eColorModel.kColorModelYCbCr == frameInfo_.getColorModel())) {					// YCbCr
			    		if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220X == frameInfo_.getDataFormatType()) {
			        		compressionID = 1250;
			        	}
			        	else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN220 == frameInfo_.getDataFormatType()) {
			        		compressionID = 1251;
			        	}
			        	else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN145 == frameInfo_.getDataFormatType()) {
			        		compressionID = 1252;
			        	}
			    	}
			    }
			    else
			    	if (1440 == frameInfo_.getWidth()) {							// 1440
				        if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo_.getFieldType()) {	// 1080p
				        	if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN100 == frameInfo_.getDataFormatType()) {		// YCbCr
				        		compressionID = 1259;
				        	}
				        }
				        else {		// 1080i
				        	if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN145 == frameInfo_.getDataFormatType()) {
				        		compressionID = 1244;
				        	}
				        	else if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN100 == frameInfo_.getDataFormatType()) {
				        		compressionID = 1260;
				        	}
				        }
			    	}
			        else if (960 == frameInfo_.getWidth()) {							// 960
			        	if (FrameInfo.eDataFormatType.kDataFormatTypeAVDN100 == frameInfo_.getDataFormatType()) {
			        		compressionID = 1258;
				        }
				   }
				
				// A combination with no entry above leaves the ID at 0 and throws, so setFrameInfo
				// fails for such an AVDN frame.
				if (0 == compressionID) {
					throw new InvalidParameterException();
				}
				
				width = frameInfo_.getWidth();
				height = frameInfo_.getHeight();
		        
				// Field count is 1 for progressive frames and 2 otherwise.
				fieldCount = ((FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo_.getFieldType()) ? 1 : 2);
		        
				x2 = 0;		// mark as unset
		        if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo_.getFieldType()) {
		        	if (1920 == frameInfo_.getWidth()) {
		        		x2 = 5;
		        	}
		        	else if (1280 == frameInfo_.getWidth()) {
			        		x2 = 6;
		        		}
		        }
		        else {
		        	x2 = 4;
		        }
			}
			
			@Override
			public void read(ByteBuffer bb_, int offset, int atomSize) {
				// Only an atom typed ares is parsed. Its fields follow the size, the type, the
				// type again and a 4-byte value, so the compression ID is at offset 16, width at
				// 20, height at 24 and field count at 28.
				int type = bb_.getInt(offset + 4);
				if (AtomType.kAtomTypeARES.atomType == type) {
					compressionID = bb_.getInt(offset + 16);
					width = bb_.getInt(offset + 20);
					height = bb_.getInt(offset + 24);
					fieldCount = bb_.getInt(offset + 28);
		    		// x2 lives at offset + 36
					x2 = bb_.getInt(offset + 36);
				}
			}

			/**
			 * Each of the three atoms repeats its type after the size and carries the same 4-byte
			 * value next. ares then adds the ID, the frame size, the field count, a zero, the
			 * value read from offset 36 and 80 zero bytes.
			 */
			@Override
			void write(ByteBuffer bb_) {
				// aclr
				bb_.putInt(SIZE_ACLR);
				bb_.putInt(AtomType.kAtomTypeACLR.atomType);
				bb_.putInt(AtomType.kAtomTypeACLR.atomType);
				int apCxAtomMajor = 0x30303031;
				bb_.putInt(apCxAtomMajor);
				bb_.putInt(1);
				bb_.putInt(0);
				
				// aprg
				bb_.putInt(SIZE_APRG);
				bb_.putInt(AtomType.kAtomTypeAPRG.atomType);
				bb_.putInt(AtomType.kAtomTypeAPRG.atomType);
				bb_.putInt(apCxAtomMajor);
				bb_.putInt(2);
				bb_.putInt(0);
				
				// ares
				bb_.putInt(SIZE_ARES);
				bb_.putInt(AtomType.kAtomTypeARES.atomType);
				bb_.putInt(AtomType.kAtomTypeARES.atomType);
				bb_.putInt(apCxAtomMajor);
				bb_.putInt(compressionID);
				bb_.putInt(width);
				bb_.putInt(height);
				bb_.putInt(fieldCount);
				bb_.putInt(0);
				bb_.putInt(x2);
				for(int i=0;i<20;i++) {
					bb_.putInt(0);
				}
			}

			@Override
			AtomType getType() {
				return AtomType.kAtomTypeARES;
			}

			@Override
			void configureFrameInfo(FrameInfo frameInfo_) {
				// 'AVdn' alone does not tell the kind; the compression ID does, as the inverse of
				// the table in the constructor.
				switch (compressionID) {
					case 1235: case 1241: case 1250: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN220X); break;
					case 1238: case 1243: case 1251: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN220); break;
					case 1237: case 1242: case 1244: case 1252: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN145); break;
					case 1253: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN36); break;
					case 1258: case 1259: case 1260: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN100); break;
					case 1256: frameInfo_.setDataFormatType(FrameInfo.eDataFormatType.kDataFormatTypeAVDN440X); break;
					default: break;
				}
				// ID 1256 means 10-bit 4:4:4 RGB. Every other ID, unknown ones included, means
				// 4:2:2 YCbCr, at 10 bits for 1235, 1241 and 1250 and at 8 bits for the rest.
				if (1256 == compressionID) {			// AVDN 440X
					frameInfo_.setBitsPerComponent(10);
					frameInfo_.setSampling(FrameInfo.eSampling.kSampling444);
					frameInfo_.setColorModel(FrameInfo.eColorModel.kColorModelRGB);
			}
			else {		// YCbCr
				frameInfo_.setSampling(FrameInfo.eSampling.kSampling422);
				frameInfo_.setColorModel(FrameInfo.eColorModel.kColorModelYCbCr);
				
				if ((1235 == compressionID) || (1241 == compressionID) || (1250 == compressionID)) {		// AVDN 220X
					frameInfo_.setBitsPerComponent(10);
				}
				else {	// other 8-bit variants
					frameInfo_.setBitsPerComponent(8);
				}
			}
		}

			/**
			 * Matches the three atoms write emits: 24 + 120 + 24 = 168 bytes.
			 */
			@Override
			int size() {
				return SIZE_ACLR+SIZE_ARES+SIZE_APRG;
			}
		}
	}

    /**
     * Timecode stsd entry. read takes the flags, time scale, frame duration and frame count and,
     * for tmcd data, builds the shared timecodeInfo; write rebuilds the 38-byte entry.
     */
    class BaseSampleDescription implements SampleDescription {
	    private int dataReferenceIndex;
	    private TimecodeInfo.eDataFormatType dataFormatType;
	    
	    private int timeScale;
	    private int frameDuration;
	    private int numberOfFrames;

		public void read(ByteBuffer bb_, int offset) {
			// Offsets: format at 4, data reference index at 14, flags at 20, time scale at 24,
			// frame duration at 28, and the frame count as the single byte at 32.
			int dataFormat = bb_.getInt(offset + 4);
			dataReferenceIndex = bb_.getShort(offset + 14);
		
			int flags = bb_.getInt(offset + 20);
			
			timeScale = bb_.getInt(offset + 24);
			frameDuration = bb_.getInt(offset + 28);
			numberOfFrames = bb_.get(offset + 32);

			dataFormatType = TimecodeInfo.eDataFormatType.fromInt(dataFormat);
			switch (dataFormatType) {
				case kDataFormatTypeTMCD:
					// Bit 0 and bit 3 of the flags become the two boolean arguments. Any other
					// data format only prints a warning and leaves timecodeInfo as it was.
					timecodeInfo = new TimecodeInfo(numberOfFrames, (1 == (flags & 1)), (8 == (flags & 8)));
					break;
					
				default:
					System.out.println("WARNING: Unknown timecode data format type.");
					break;
			}
		}
		
		/**
		 * Writes the flags as 1 or 0 from isDropFrame, and takes time scale and frame duration
		 * from the shared frameInfo rather than from this entry's own fields.
		 */
		public void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(dataFormatType.getType());
			bb_.putInt(0);
			bb_.putShort((short)0);
			bb_.putShort((short)dataReferenceIndex);
			bb_.putInt(0);
			bb_.putInt(timecodeInfo.isDropFrame() ? 1 : 0);
			bb_.putInt(frameInfo.getTimeScale());
			bb_.putInt(frameInfo.getFrameDuration());
			// Shifting the frame count into the top byte puts it at offset 32, where read takes
			// one byte: 30 becomes 0x1E000000.
			bb_.putInt(timecodeInfo.getNumberOfFrames() << 24);
			bb_.putShort((short)0);
		}
		
		@Override
		public int getDataReferenceIndex() {
			return(dataReferenceIndex);
		}
		
		public int getTimeScale() {
			return timeScale;
		}

		public void setTimeScale(int timeScale) {
			this.timeScale = timeScale;
		}

		public int getFrameDuration() {
			return frameDuration;
		}

		public void setFrameDuration(int frameDuration) {
			this.frameDuration = frameDuration;
		}

		public int getNumberOfFrames() {
			return numberOfFrames;
		}

		public void setNumberOfFrames(int numberOfFrames) {
			this.numberOfFrames = numberOfFrames;
		}

		/**
		 * 16 + 22 = 38 bytes, the total write emits.
		 */
		@Override
		public int size() {
			int size = 16; // size + type + version + reserved + reserved + data reference index
			size += 22; // reserved + flags + timeScale + frameDuration + numberOfFrames + reserved
			return size;
		}
	}

    /**
     * Sound stsd entry. read builds the shared soundInfo from channel count, sample size, sample
     * rate and, for version 1, the four packet fields. write emits a version 1 entry of 52 bytes.
     */
    class SoundSampleDescription implements SampleDescription {
	    private int dataReferenceIndex;
	    private SoundInfo.eDataFormatType dataFormatType;
	    
		public void read(ByteBuffer bb_, int offset) {
			int dataFormat = bb_.getInt(offset + 4);
			
			dataReferenceIndex = bb_.getShort(offset + 14);
			
			short version = bb_.getShort(offset + 16);
			
			short numberOfChannels = bb_.getShort(offset + 24);
			short sampleSize = bb_.getShort(offset + 26);
			// The rate is a 16.16 fixed-point value whose integer part is the top 16 bits:
			// 0xBB800000 gives 0xBB80, which is 48000.
			int sampleRate = (bb_.getInt(offset + 32) >>> 16) & 0xFFFF;
			
			dataFormatType = SoundInfo.eDataFormatType.fromInt(dataFormat);
			// TWOS, SOWT and LPCM pass silently; other formats print a warning but are still
			// stored.
			switch (dataFormatType) {
				case kDataFormatTypeTWOS:
				case kDataFormatTypeSOWT:
				case kDataFormatTypeLPCM:
					break;
				default:
					System.out.println("WARNING: Unknown sound data format type.");
					break;
			}
			soundInfo = new SoundInfo(sampleRate, numberOfChannels, sampleSize, dataFormatType);
			
			// Version 1 entries carry samples per packet, bytes per packet, bytes per frame and
			// bytes per sample at offsets 36, 40, 44 and 48.
			if (1 == version) {
				soundInfo.setSamplesPerPacket(bb_.getInt(offset + 36));
				soundInfo.setBytesPerPacket(bb_.getInt(offset + 40));
				soundInfo.setBytesPerFrame(bb_.getInt(offset + 44));
				soundInfo.setBytesPerSample(bb_.getInt(offset + 48));
			}
		}

		public void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(dataFormatType.getType());
			bb_.putInt(0);
			bb_.putShort((short)0);
			bb_.putShort((short)dataReferenceIndex);
			bb_.putShort((short)1);
			bb_.putShort((short)0);
			bb_.putInt(0);
			bb_.putShort(soundInfo.getChannelCount());
			bb_.putShort(soundInfo.getBitsPerSample());
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			// The rate goes back into the top 16 bits, so a rate above 65535 does not survive the
			// shift.
			bb_.putInt((soundInfo.getSampleRate() << 16));
			bb_.putInt(soundInfo.getSamplesPerPacket());
			bb_.putInt(soundInfo.getBytesPerPacket());
			bb_.putInt(soundInfo.getBytesPerFrame());
			bb_.putInt(soundInfo.getBytesPerSample());
		}
		
		@Override
		public int getDataReferenceIndex() {
			return dataReferenceIndex;
		}
		
		/**
		 * 16 + 36 = 52 bytes, the total write emits for the version 1 layout.
		 */
		@Override
		public int size() {
			int size = 16; // size + type + version + reserved + reserved + data reference index
			size += 36; // version + revision + vendor + channels + bps + compression + packet size + sample rate + packet fields
			return size;
		}
	}
	/**
	 * Media information for timecode tracks: a gmhd atom holding a 24-byte gmin atom and a tmcd
	 * atom. The tmcd atom wraps a tcmi atom with text attributes and a length-prefixed font name.
	 */
	class BaseMediaInformation extends MediaInformation {
		private String fontName;
		
		BaseMediaInformation() {
			componentType = AtomType.kAtomTypeMHLR;
			componentSubtype = AtomType.kAtomTypeTMCD;
			fontName = "Lucida Grande";
			handlerComponentName = "Time Code Media Handler";
		}

		@Override
		void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(AtomType.kAtomTypeGMHD.atomType);
			bb_.putInt(24);
			bb_.putInt(AtomType.kAtomTypeGMIN.atomType);
			bb_.putInt(0);
		
			bb_.putShort((short)0x0040);
			bb_.putShort((short)0x8000);
			bb_.putShort((short)0x8000);
			bb_.putShort((short)0x8000);
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			
			// tmcd's size is its own 8-byte header plus tcmi, whose size field is written next.
			int tcmiSize = tcmiSize();
			bb_.putInt(8 + tcmiSize);
			bb_.putInt(AtomType.kAtomTypeTMCD.atomType);
			bb_.putInt(tcmiSize);
			bb_.putInt(AtomType.kAtomTypeTCMI.atomType);
			bb_.putInt(0);
		
			short trackHeaderFlags = 0;
			bb_.putShort(trackHeaderFlags);
			bb_.putShort((short)0);
			bb_.putShort((short)12);
		
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			bb_.putShort((short)0);
			bb_.putShort((short)-1);
			bb_.putShort((short)-1);
			bb_.putShort((short)-1);
			bb_.put((byte)fontName.length());
			for(int i=0;i<fontName.length();i++) {
				bb_.put((byte)fontName.charAt(i));
			}
		}
		
		/**
		 * 12 header bytes, 20 bytes of attributes, and the length byte plus the name. The
		 * 13-character default name gives 46, so size() returns 8 + 24 + 8 + 46 = 86.
		 */
		private int tcmiSize() {
			int size = 12; // size + type + version + flags
			size += 20; // text attributes and colors
			size += fontName.length() + 1; // font name length + font name text
			return size;
		}
		
		@Override
		int size() {
			int size = 8; // size + type
			size += 24; // gmin atom
			size += 8 + tcmiSize(); // atom size + type + tmcd atom
			return size;
		}
	}
	/**
	 * Media information for video tracks: a 20-byte vmhd atom with flag 1, a graphics mode and
	 * three colour values.
	 */
	class VideoMediaInformation extends MediaInformation {
		VideoMediaInformation() {
			componentType = AtomType.kAtomTypeMHLR;
			componentSubtype = AtomType.kAtomTypeVIDE;
			handlerComponentName = "Apple Video Media Handler";
		}

		@Override
		void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(AtomType.kAtomTypeVMHD.atomType);
			bb_.putInt(1); // always 1
			bb_.putShort((short)0x0040); // vertical graphics mode
			bb_.putShort((short)0x8000); // op color red
			bb_.putShort((short)0x8000); // op color green
			bb_.putShort((short)0x8000); // op color blue
		}
		
		@Override
		int size() {
			int size = 8; // size + type
			size += 4; // version + flags
			size += 8; // vertical graphics mode + op color red green blue
			return size;
		}
	}
	
	/**
	 * Media information for sound tracks: a 16-byte smhd atom with zero balance.
	 */
	class SoundMediaInformation extends MediaInformation {
		SoundMediaInformation() {
			componentType = AtomType.kAtomTypeMHLR;
			componentSubtype = AtomType.kAtomTypeSOUN;
			handlerComponentName = "Apple Sound Media Handler";
		}

		@Override
		void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(AtomType.kAtomTypeSMHD.atomType);
			bb_.putInt(0);
			bb_.putShort((short)0);
			bb_.putShort((short)0);
		}
		
		@Override
		int size() {
			int size = 8; // size + type
			size += 8; // version + flags + balance + reserved
			return size;
		}
	}

	/**
	 * Base of the three media information kinds. componentType and componentSubtype go into the
	 * track's hdlr atom, the subtype tells getTrack the track's type, and handlerComponentName is
	 * written as the handler's name. write emits the kind's media header atom inside minf, and
	 * size reports its length.
	 */
	abstract class MediaInformation {
		AtomType componentType;
		AtomType componentSubtype;
		String handlerComponentName;
		
		AtomType getType() {
			return (componentType);
		}
		
		AtomType getSubtype() {
			return (componentSubtype);
		}
		
		MediaInformation() {
			componentType = AtomType.kAtomTypeNULL;
			componentSubtype = AtomType.kAtomTypeNULL;
		}
		
		abstract void write(ByteBuffer bb_);
		abstract int size();
	}

	/**
	 * One dref entry: its type, a self-reference flag from bit 0 of the flags, and the file name
	 * that getMediaSample opens, filled in by open.
	 */
	class DataReference {
		AtomType type; // ALIS RSRC URL
		Boolean selfReference = true;
		String filename;
		MacAliasRecord macAliasRecord;
		
		public void read(ByteBuffer bb_, int offset) {
			int size = bb_.getInt(offset);
			int type = bb_.getInt(offset + 4);
			
			int versionFlags = bb_.getInt(offset + 8);
			// Flag bit 0 set means the media lives in the movie file itself; no alias record is
			// parsed then.
			selfReference = (1 == (versionFlags & 1));
			
			switch (AtomType.fromInt(type)) {
				case kAtomTypeALIS :
					if (!selfReference) {
						macAliasRecord = new MacAliasRecord();
						macAliasRecord.read(bb_, offset + 12, size - 12);
					}
					break;
				case kAtomTypeRSRC :
					break;
				case kAtomTypeURL_ :
					break;
				default :
					System.out.println("Unknown data reference type.");
					break;
			}
		}

		/**
		 * Writes the 12-byte header and, for a non-self ALIS reference, the alias record.
		 */
		public void write(ByteBuffer bb_) {
			bb_.putInt(size());
			bb_.putInt(type.atomType);
			bb_.putInt(selfReference ? 0x01 : 0x00);
			if (AtomType.kAtomTypeALIS == type) {
				if (!selfReference) {
					macAliasRecord.write(bb_);
				} 
			}
			else if ((AtomType.kAtomTypeRSRC == type) || (AtomType.kAtomTypeURL_ == type)) {
			}
		}
		
		/**
		 * 12 bytes, plus the alias record for an external reference.
		 */
		public int size() {
			int size = 12; // size + type + version 1 byte + flags 3 bytes
			if (!selfReference)
				size += macAliasRecord.size();

			return size;
		}
		
		/**
		 * Alias record describing an external media file. read pulls the volume and file fields
		 * from fixed offsets and, for type 0 records, the extension records that start at offset
		 * 150.
		 */
		class MacAliasRecord {
			int userNameAppCreator;
			short recordSize; // record size total, including data
			short recordVersion;
			short type; // 0 = local volume
			String volumeName; // pascal string, 27 bytes
			int createDate; // volume create date, seconds since Mac epoch
			String volumeSignature; // volume signature
			short driveType;
			int parentDirectoryId;
			String filename; //pascal string 63 bytes
			int fileNumber; //target file number
			int fileCreateDate; //seconds since Mac epoch
			int fileTypeName; //file type name
			int fileCreatorName;
			short nlvlFrom;
			short nlvlTo;
			int volumeAttributes;
			String fileSystemId; 
			byte[] reserved = new byte[10];
			
			ArrayList<MacAliasRecordExtensionRecord> extensionList = new ArrayList<MacAliasRecordExtensionRecord>();
			
			void read(ByteBuffer bb_, int offset, int size) {
				final int OPTIONAL_EXTENSION_OFFSET = 150;
				
				// A record under 150 bytes cannot hold the fixed part, and read throws
				// InvalidParameterException for it.
				if (OPTIONAL_EXTENSION_OFFSET <= size) {
					
					final byte[] data = bb_.array();
					
					userNameAppCreator = bb_.getInt(offset + 0);
					recordSize = bb_.getShort(offset + 4);
					recordVersion = bb_.getShort(offset + 6);
					type = bb_.getShort(offset + 8);
					// The string fields are decoded with the platform default charset. All 27
					// bytes are taken as they are, so trailing padding stays in the string.
					volumeName = new String(data, offset + 9 + 2, 27);
			
					createDate = bb_.getInt(offset + 36 + 2);
			
					volumeSignature = new String(data, offset + 40 + 2, 2);
			
					driveType = bb_.getShort(offset + 42 + 2);
					parentDirectoryId = bb_.getInt(offset + 44 + 2);
					
					// The file name likewise keeps its padding; open trims it, which strips
					// trailing zero bytes and spaces, before joining it to the movie's folder.
					filename = new String(data, offset + 49 + 2, 63);
					
					fileNumber = bb_.getInt(offset + 112 + 2);
					fileCreateDate = bb_.getInt(offset + 116 + 2);
					fileTypeName = bb_.getInt(offset + 120 + 2);
					fileCreatorName = bb_.getInt(offset + 124 + 2);
					
					nlvlFrom = bb_.getShort(offset + 128 + 2);
					nlvlTo = bb_.getShort(offset + 130 + 2);
					
					volumeAttributes = bb_.getInt(offset + 132 + 2);
					fileSystemId = new String(data, offset + 136 + 2, 2);
					
					extensionList.clear();
					// Extension records are read only for type 0 records. Reading stops at the
					// 0xFFFF end marker or when fewer than 5 bytes remain.
					if (0 == type) {
						MacAliasRecordExtensionRecord extensionRecord;
						
						int offsetExtension = offset + OPTIONAL_EXTENSION_OFFSET;
					
						int bytesRemaining = size - OPTIONAL_EXTENSION_OFFSET;
						while (4 < bytesRemaining) {
							extensionRecord = new MacAliasRecordExtensionRecord();
							extensionRecord.read(bb_, offsetExtension);
							extensionList.add(extensionRecord);
							
							switch (extensionRecord.type) {
								case (short)0xFFFF: // end marker
									bytesRemaining = 0;
									break;
					
								case 14: // long format unicode name
									filename = "";
									// Record type 14 replaces the file name with the UTF-16 text
									// that follows: a 16-bit character count at offset 4, then two
									// bytes per character from offset 6.
									int len = bb_.getShort(offsetExtension + 4);
									for(int i = 0; i < len; i++) {
										filename += (char)bb_.getShort(offsetExtension + 6 + (i << 1));
									}
									break;
					
								default:
									break;
							}
					
							// records are padded to an even length
							int advanceBytes = (4 + extensionRecord.length + 1) & ~1;
							// For data length 5 the step is (4 + 5 + 1) & ~1 = 10 bytes; for
							// length 4 it is 8.
							bytesRemaining -= advanceBytes;
							offsetExtension += advanceBytes;
						}
					}
				}
				else {
					throw new InvalidParameterException("Mac alias record size is too small");
				}
			}
			
    		/**
    		 * Writes the fields back in read order, each name as a length byte and its characters,
    		 * then the 10 reserved bytes and the extension records.
    		 */
    		void write(ByteBuffer bb_) {
				bb_.putInt(userNameAppCreator);
				bb_.putShort(recordSize);
				bb_.putShort(recordVersion);
				bb_.putShort(type);
				bb_.put((byte)volumeName.length());
				for(int i=0;i<volumeName.length();i++) {
					bb_.put((byte)volumeName.charAt(i));
				}
			
				bb_.putInt(createDate);
				for(int i=0;i<volumeSignature.length();i++) {
					bb_.put((byte)volumeSignature.charAt(i));
				}
				bb_.putShort(driveType);
				bb_.putInt(parentDirectoryId);
				bb_.put((byte)filename.length());
				for(int i=0;i<filename.length();i++) {
					bb_.put((byte)filename.charAt(i));
				}
			
				bb_.putInt(fileNumber);
				bb_.putInt(fileCreateDate);
				bb_.putInt(fileTypeName);
				bb_.putInt(fileCreatorName);
				bb_.putShort(nlvlFrom);
				
				bb_.putShort(nlvlTo);
				bb_.putInt(volumeAttributes);
				for(int i=0;i<fileSystemId.length();i++) {
					bb_.put((byte)fileSystemId.charAt(i));
				}
			
				bb_.put(reserved);
				
				// write extensions
				for(MacAliasRecordExtensionRecord extensionRecord : extensionList) {
					extensionRecord.write(bb_);
				}
			}
			
			/**
			 * 150 fixed bytes, plus each extension record's 4-byte header and data.
			 */
			public int size() {
				final int OPTIONAL_EXTENSION_OFFSET = 150;
				int size = OPTIONAL_EXTENSION_OFFSET;
				if (0 < extensionList.size()) {
					for (MacAliasRecordExtensionRecord extensionRecord : extensionList) {
						size += extensionRecord.size();
					}
				}
				return size;
			}
		
			/**
			 * One alias extension record: a 16-bit type, an unsigned 16-bit length, and that many
			 * data bytes.
			 */
			class MacAliasRecordExtensionRecord {
				short type;
				int length;
				byte[] data;
				
				void read(ByteBuffer bb_, int offset) {
					type = bb_.getShort(offset + 0);
					// Masking with 0xFFFF reads lengths above 32767 as positive.
					length = bb_.getShort(offset + 2) & 0xFFFF;
					data = new byte[length];
					for (int i = 0; i < data.length; i++) {
						data[i] = bb_.get(offset + 4 + i);
					}
				}
				
				void write(ByteBuffer bb_) {
					bb_.putShort(type);
					bb_.putShort((short)length);
					bb_.put(data);
				}
				
				int size() {
					return (4 + data.length); // type + length + data
				}				
			}
		}
	}

	/**
	 * One stts run: sampleCount consecutive samples that each last sampleDuration media time
	 * units.
	 */
	class TimeToSample {
		int sampleCount;
		int sampleDuration;
		
		TimeToSample(int sampleCount_, int sampleDuration_) {
			sampleCount = sampleCount_;
			sampleDuration = sampleDuration_;
		}
		
		int getSampleCount() {
			return(sampleCount);
		}
		
		int getSampleDuration() {
			return(sampleDuration);
		}
	}
	
	/**
	 * One stsc run: from the 1-based chunk firstChunk on, each chunk holds samplesPerChunk samples
	 * described by the 1-based sampleDescriptionId.
	 */
	class SampleToChunk {
		int firstChunk;
		int samplesPerChunk;
		int sampleDescriptionId;
		
		SampleToChunk(int firstChunk_, int samplesPerChunk_, int sampleDescriptionId_) {
			firstChunk = firstChunk_;
			samplesPerChunk = samplesPerChunk_;
			sampleDescriptionId = sampleDescriptionId_;
		}
		
		int getFirstChunk() {
			return firstChunk;
		}
		
		int getSamplesPerChunk() {
			return samplesPerChunk;
		}
		
		int getSampleDescriptionId() {
			return sampleDescriptionId;
		}
	}
	
	/**
	 * One user data item: a 32-bit type and its payload, written as a size-prefixed atom inside
	 * udta.
	 */
	class UserData {
		int type;
		byte[] data;
		
		UserData(int type_, byte[] data_) {
			type = type_;
			data = data_;
		}
		
		/**
		 * A text payload is a 16-bit byte count, a 16-bit language code and the UTF-8 bytes, so
		 * "ab" gives 6 bytes of data and a size() of 14.
		 */
		UserData(int type_, String text_) {
			try {
				type = type_;
				byte[] textUTF8 = text_.getBytes("UTF-8");
				data = new byte[4 + textUTF8.length];
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.putShort((short)textUTF8.length);
				short languageCode = 0x15C7;
				bb.putShort(languageCode);
				bb.put(textUTF8);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		
		void read(ByteBuffer bb_, int offset) {
			int size = bb_.getInt(offset);
			if (8 < size) {
				type = bb_.getInt(offset + 4);
				data = new byte[size];
				for(int i=0;(size - 8)>i;i++) {
					data[i] = bb_.get(8 + i);
				}
			}
		}
		
		/**
		 * An entry whose data is null writes nothing.
		 */
		void write(ByteBuffer bb_) {
			if(null != data) {
				bb_.putInt(size());
				bb_.putInt(type);
				bb_.put(data);
			}
		}
		
		/**
		 * 8 header bytes plus the payload.
		 */
		int size() {
			return(8 + data.length);
		}
		
	}
	
	/**
	 * One track's state for both reading and writing: tkhd and mdhd values, edits, track
	 * references, media information, data references, sample descriptions, and the stts, stss,
	 * stsc, stsz and stco/co64 tables. getMediaSample and getMediaSampleSound read through the
	 * tables; addMediaSample grows them and write serialises them, and write's byte count must
	 * match size().
	 */
	class Track {
		boolean enabled;
		int trackId;
		long trackDuration;
		
		Matrix matrix;
		
		int trackWidth;
		int trackHeight;
		int trackVolume;
		
		// edit list atom
		ArrayList<Edit> editList = new ArrayList<Edit>();
		
		// track reference type atom
		// "tmcd" ==> "timecode track ID"
		// "chap" ==> "chapter track ID"
		// "scpt" ==> "transcription track ID"
		// "sync" ==> "a.k.a. lip sync"
		ArrayList<TrackReferenceType> trackReferenceTypeList;
		
		// media duration and time scale
		int mediaTimeScale;
		long mediaDuration;
		
		// media information atom
		
		MediaInformation mediaInformation = null;
		
		// data reference atom
		ArrayList<DataReference> dataReferenceList = new ArrayList<DataReference>();
		
		// sample descriptions
		ArrayList<SampleDescription> sampleDescriptionList = new ArrayList<SampleDescription>();
		/**
		 * 1-based id of the sample description whose data file is open in inputStream; a sample
		 * from another description reopens the right file.
		 */
		int lastSampleDescriptionId;
		
		// time to sample atom
		ArrayList<TimeToSample> timeToSampleList = new ArrayList<TimeToSample>();
		
		ArrayList<Integer> syncSampleList = new ArrayList<Integer>();
		
		// sample to chunk atom
		ArrayList<SampleToChunk> sampleToChunkList = new ArrayList<SampleToChunk>();
		/**
		 * 0 means per-sample sizes kept in sampleSizeList, and a positive value is the size of
		 * every sample. -1 (the 0xFFFFFFFF set by the setters) means the size is not yet known;
		 * the first addMediaSample replaces it.
		 */
		int stszSampleSize;
		ArrayList<Integer> sampleSizeList = new ArrayList<Integer>();
		
		// chunk offset atom
		ArrayList<Long> chunkOffsetList = new ArrayList<Long>();
		/**
		 * Set once any chunk offset exceeds 0xFFFFFFFF; write then emits a 64-bit co64 table
		 * instead of a 32-bit stco.
		 */
		Boolean extendedChunkOffsetAtom = false;
		
		/**
		 * Write-side chunk state: the size limit that forces a new chunk, the bytes in the open
		 * chunk, and the stsc entry still being filled. That entry joins sampleToChunkList, if at
		 * all, when a new chunk starts or in write.
		 */
		int maxChunkSize;
		int chunkSize;
		SampleToChunk sampleToChunk;
		
		Track() {
			matrix = new Matrix();
			trackReferenceTypeList = new ArrayList<TrackReferenceType>();
		}
		
		void setEnabled(boolean enabled_) {
			enabled = enabled_;
		}
		
		boolean isEnabled() {
			return enabled;
		}
		
		void setTrackId(int trackId_) {
			trackId = trackId_;
		}
		
		void setTrackDuration(long trackDuration_) {
			trackDuration = trackDuration_;
		}
		
		long getTrackDuration() {
			return(trackDuration);
		}
		
		void setMediaTimeScale(int mediaTimeScale_) {
			mediaTimeScale = mediaTimeScale_;
		}
		
		int getMediaTimeScale() {
			return(mediaTimeScale);
		}
		
		void setMediaDuration(long mediaDuration_) {
			mediaDuration = mediaDuration_;
		}
		
		long getMediaDuration() {
			return(mediaDuration);
		}
		
		void addEdit(Edit edit_) {
			editList.add(edit_);
		}
		
		void setMediaInformation(MediaInformation mediaInformation_) {
			mediaInformation = mediaInformation_;
		}
		
		MediaInformation getMediaInformation() {
			return(mediaInformation);
		}
		
		void addDataReference(DataReference dataReference_) {
			dataReferenceList.add(dataReference_);
		}
		
		void addSampleDescription(SampleDescription sampleDescription_) {
			sampleDescriptionList.add(sampleDescription_);
		}
		
		void addTimeToSample(TimeToSample timeToSample_) {
			timeToSampleList.add(timeToSample_);
		}
		
		void addSyncSample(Integer syncSample_) {
			syncSampleList.add(syncSample_);
		}
		
		void addSampleToChunk(SampleToChunk sampleToChunk_) {
			sampleToChunkList.add(sampleToChunk_);
		}
		
		void addSampleSize(Integer sampleSize_) {
			sampleSizeList.add(sampleSize_);
		}
		
		void setSampleSizes(int stszSampleSize_) {
			stszSampleSize = stszSampleSize_;
		}
		
		void addChunkOffset(Long chunkOffset_) {
			chunkOffsetList.add(chunkOffset_);
		}
		
		/**
		 * Returns the bytes of the sample covering mediaSampleTime_ (in the track's media time
		 * scale) and stores its duration in mediaSampleDuration_[0] when the array is given. Time
		 * maps to a 0-based sample number through stts, the sample number to a chunk through stsc
		 * and the chunk offsets, and the sample's offset within the chunk through stsz.
		 */
		byte[] getMediaSample(long mediaSampleTime_, int[] mediaSampleDuration_) throws IOException {
			byte[] mediaSampleData = null;
			
			Iterator<TimeToSample> iteratorTimeToSample = timeToSampleList.iterator();
			TimeToSample timeToSample = iteratorTimeToSample.next();
			
			int sampleNumber = 0;
			Boolean found = false;
			
			// With one stts run the sample number is a division: time 30030 with duration 3003
			// gives sample 10.
			if(1 == timeToSampleList.size()){
				sampleNumber = (int) (mediaSampleTime_ / timeToSample.sampleDuration);
				found = true;
			}
			else {
				long time = 0;
				// walk all time-to-sample records, starting with the first one
				iteratorTimeToSample = timeToSampleList.iterator();
				// Runs that end at or before the time are skipped by adding their length and
				// count; inside the run covering it, samples are stepped one at a time. For runs
				// of 5 x 100 then 10 x 50, time 620 skips the first run (sample 5, time 500) and
				// stops two steps later at sample 7.
				while (iteratorTimeToSample.hasNext() && !found) {
					timeToSample = iteratorTimeToSample.next();
					int recordDuration = timeToSample.sampleCount * timeToSample.sampleDuration;
					
					if (mediaSampleTime_ < (time + recordDuration)) {
						int i = 0;
						while (i < timeToSample.sampleCount) {
							if ((time <= mediaSampleTime_) && ((time + timeToSample.sampleDuration) > mediaSampleTime_)) {
								found = true;
								break;
							}
							
							time += timeToSample.sampleDuration;
							++i;
							
							++sampleNumber;
						}
					}
					else {
						time += recordDuration;
						sampleNumber += timeToSample.sampleCount;
					}
				}
			}
			
			if (found) {
				found = false;
				int sampleToChunkId = 0;
				// chunkIndex counts from 1 while walking, to compare with firstChunk, and becomes
				// 0-based when the chunk is found, so that it can index chunkOffsetList.
				int chunkIndex = 1;
				int chunkSampleNumberStart = 0;
				int chunkSampleStart = 0;
				SampleToChunk sampleToChunk = sampleToChunkList.get(sampleToChunkId);
				
				// With several stsc runs, chunks are walked from the first, and samplesPerChunk
				// switches when the next run's firstChunk is reached. For runs (1, 4) and (3, 2),
				// sample 9 passes chunks 1 and 2 (samples 0-7), lands in chunk 3 at position 1,
				// and gives index 2.
				if (1 < sampleToChunkList.size()) {
					int samplesPerChunk = sampleToChunk.samplesPerChunk;
					
					while ((chunkIndex <= chunkOffsetList.size()) && !found) {
						if ((chunkSampleNumberStart <= sampleNumber) && ((chunkSampleNumberStart + samplesPerChunk) > sampleNumber)) {
							chunkSampleStart = sampleNumber - chunkSampleNumberStart;
							--chunkIndex;
							found = true;
						}
						else {
							chunkSampleNumberStart += samplesPerChunk;
							
							++chunkIndex;
							
							if ((sampleToChunkId + 1) < sampleToChunkList.size()) {
								if (chunkIndex == sampleToChunkList.get(sampleToChunkId + 1).firstChunk) {
									sampleToChunk = sampleToChunkList.get(++sampleToChunkId);
									samplesPerChunk = sampleToChunk.samplesPerChunk;
								}
							}
						}
					}
				}
				else
					if (1 == sampleToChunkList.size()) {
						// With one stsc run the chunk is a division: sample 10 at 4 samples per
						// chunk is 0-based chunk 2, position 2 within it.
						sampleToChunkId = 0;
						chunkIndex = sampleNumber / sampleToChunk.samplesPerChunk;
						chunkSampleStart = sampleNumber - (chunkIndex * sampleToChunk.samplesPerChunk);
						found = true;
					}
					else
						throw new InvalidParameterException("zero entries in the sample-to-chunk table");
				
				if (found) {
					if (chunkIndex < chunkOffsetList.size()) {
						long mediaSampleOffset = 0;
						int mediaSampleSize = 0;
						
						// With per-sample sizes, the sizes of the samples before this one in its
						// chunk are summed backwards from sampleNumber; at position 2, samples
						// sampleNumber-1 and sampleNumber-2 make up the offset.
						if (0 == stszSampleSize) {
							sampleToChunkId = sampleNumber;
							
							mediaSampleSize = sampleSizeList.get(sampleToChunkId).intValue();
							
							// sum the sizes of the samples preceding this one in the chunk
							while (0 < chunkSampleStart) {
								--chunkSampleStart;
								--sampleToChunkId;
								
								mediaSampleOffset += sampleSizeList.get(sampleToChunkId).intValue();
							}
						}
						else {
							// With a uniform size the offset in the chunk is position times size,
							// computed in long so that large chunks do not overflow int.
							mediaSampleSize = stszSampleSize;
							mediaSampleOffset = (long)chunkSampleStart * (long)mediaSampleSize;
						}
						
						long chunkMediaOffset = chunkOffsetList.get(chunkIndex).longValue();
						
						mediaSampleOffset += chunkMediaOffset;
						
						if (0 < mediaSampleSize) {
							
							// The data file is opened on the first read and reopened when the
							// sample description changes. Its name comes from the data reference
							// that description points to; both indexes are 1-based.
							if ((null == inputStream) || (lastSampleDescriptionId != sampleToChunk.sampleDescriptionId)) {
								lastSampleDescriptionId = sampleToChunk.sampleDescriptionId;
								
								SampleDescription sampleDescription = sampleDescriptionList.get(sampleToChunk.sampleDescriptionId - 1);
								int dataReferenceIndex = sampleDescription.getDataReferenceIndex() - 1;
								String filename = dataReferenceList.get(dataReferenceIndex).filename;
							
								if (null != inputStream) {
									inputStream.close();
								}
								
								inputFile = new File(filename);
								inputStream = new FileInputStream(inputFile);
								inputStreamChannel = inputStream.getChannel();
							}
							
							if (null != inputStream) {
								mediaSampleData = new byte[mediaSampleSize];
								// The channel belongs to the same stream, so positioning it also
								// sets where read starts; a short read throws IOException.
								inputStreamChannel.position(mediaSampleOffset);
								if (mediaSampleSize != inputStream.read(mediaSampleData)) {
									throw new IOException("file read error");
								}
						
								if (null != mediaSampleDuration_) {
									mediaSampleDuration_[0] = timeToSample.sampleDuration;
								}
							}
						}
						else
							throw new InvalidParameterException("invalid media sample size");
					}
					else
						throw new InvalidParameterException("invalid chunk index");
				}
				else
					throw new InvalidParameterException("unable to locate media sample chunk offset for sample number " + sampleNumber);
			}
			else
				throw new InvalidParameterException("unable to locate media sample at time " + mediaSampleTime_);
			
			return (mediaSampleData);
		}
		
		/**
		 * Sound variant of getMediaSample with the same time-to-chunk mapping. With a uniform
		 * sample size it returns the rest of the chunk from the requested sample frame and stores
		 * that frame count in mediaSampleDuration_[0]; with per-sample sizes it returns one sample
		 * and stores 0.
		 */
		byte[] getMediaSampleSound(long mediaSampleTime_, int[] mediaSampleDuration_) throws IOException {
			byte[] mediaSampleData = null;
			
			Iterator<TimeToSample> iteratorTimeToSample = timeToSampleList.iterator();
			TimeToSample timeToSample = iteratorTimeToSample.next();
			
			int sampleNumber = 0;
			Boolean found = false;
			
			if(1 == timeToSampleList.size()){
				sampleNumber = (int) (mediaSampleTime_ / timeToSample.sampleDuration);
				found = true;
			}
			else {
				long time = 0;
				// walk all time-to-sample records, starting with the first one
				iteratorTimeToSample = timeToSampleList.iterator();
				while (iteratorTimeToSample.hasNext() && !found) {
					timeToSample = iteratorTimeToSample.next();
					int recordDuration = timeToSample.sampleCount * timeToSample.sampleDuration;
					
					if (mediaSampleTime_ < (time + recordDuration)) {
						int i = 0;
						while (i < timeToSample.sampleCount) {
							if ((time <= mediaSampleTime_) && ((time + timeToSample.sampleDuration) > mediaSampleTime_)) {
								found = true;
								break;
							}
							
							time += timeToSample.sampleDuration;
							++i;
							
							++sampleNumber;
						}
					}
					else {
						time += recordDuration;
						sampleNumber += timeToSample.sampleCount;
					}
				}
			}
			
			if (found) {
				found = false;
				int sampleToChunkId = 0;
				int chunkIndex = 1;
				int chunkSampleNumberStart = 0;
				int chunkSampleStart = 0;
				SampleToChunk sampleToChunk = sampleToChunkList.get(sampleToChunkId);
				
				if (1 < sampleToChunkList.size()) {
					int samplesPerChunk = sampleToChunk.samplesPerChunk;
					
					while ((chunkIndex <= chunkOffsetList.size()) && !found) {
						if ((chunkSampleNumberStart <= sampleNumber) && ((chunkSampleNumberStart + samplesPerChunk) > sampleNumber)) {
							chunkSampleStart = sampleNumber - chunkSampleNumberStart;
							--chunkIndex;
							found = true;
						}
						else {
							chunkSampleNumberStart += samplesPerChunk;
							
							++chunkIndex;
							
							if ((sampleToChunkId + 1) < sampleToChunkList.size()) {
								if (chunkIndex == sampleToChunkList.get(sampleToChunkId + 1).firstChunk) {
									sampleToChunk = sampleToChunkList.get(++sampleToChunkId);
									samplesPerChunk = sampleToChunk.samplesPerChunk;
								}
							}
						}
					}
				}
				else
					if (1 == sampleToChunkList.size()) {
						sampleToChunkId = 0;
						chunkIndex = sampleNumber / sampleToChunk.samplesPerChunk;
						chunkSampleStart = sampleNumber - (chunkIndex * sampleToChunk.samplesPerChunk);
						found = true;
					}
					else
						throw new InvalidParameterException("zero entries in the sample-to-chunk table");
				
				if (found) {
					if (chunkIndex < chunkOffsetList.size()) {
						long mediaSampleOffset = 0;
						int mediaSampleSize = 0;
						int mediaSampleCount = 0;
						
						if (0 == stszSampleSize) {
							sampleToChunkId = sampleNumber;
							
							mediaSampleSize = sampleSizeList.get(sampleToChunkId).intValue();
							
							// sum the sizes of the samples preceding this one in the chunk
							while (0 < chunkSampleStart) {
								--chunkSampleStart;
								--sampleToChunkId;
								
								mediaSampleOffset += sampleSizeList.get(sampleToChunkId).intValue();
							}
						}
						else {
							// read the rest of the chunk starting at the requested sample
							int bytesPerFrame = ((soundInfo.getChannelCount() * soundInfo.getBitsPerSample()) >>> 3);
							mediaSampleCount = sampleToChunk.samplesPerChunk - chunkSampleStart;
							mediaSampleSize = mediaSampleCount * bytesPerFrame;
							mediaSampleOffset = chunkSampleStart * bytesPerFrame;
						}
						
						long chunkMediaOffset = chunkOffsetList.get(chunkIndex).longValue();
						
						mediaSampleOffset += chunkMediaOffset;
						
						if (0 < mediaSampleSize) {
							
							if ((null == inputStream) || (lastSampleDescriptionId != sampleToChunk.sampleDescriptionId)) {
								lastSampleDescriptionId = sampleToChunk.sampleDescriptionId;
								
								SampleDescription sampleDescription = sampleDescriptionList.get(sampleToChunk.sampleDescriptionId - 1);
								int dataReferenceIndex = sampleDescription.getDataReferenceIndex() - 1;
								String filename = dataReferenceList.get(dataReferenceIndex).filename;
							
								if (null != inputStream) {
									inputStream.close();
								}
								
								inputFile = new File(filename);
								inputStream = new FileInputStream(inputFile);
								inputStreamChannel = inputStream.getChannel();
							}
							
							if (null != inputStream) {
								mediaSampleData = new byte[mediaSampleSize];
								inputStreamChannel.position(mediaSampleOffset);
								if (mediaSampleSize != inputStream.read(mediaSampleData)) {
									throw new IOException("file read error");
								}
						
								if (null != mediaSampleDuration_) {
									mediaSampleDuration_[0] = mediaSampleCount;
								}
							}
						}
						else
							throw new InvalidParameterException("invalid media sample size");
					}
					else
						throw new InvalidParameterException("invalid chunk index");
				}
				else
					throw new InvalidParameterException("unable to locate media sample chunk offset for sample number " + sampleNumber);
			}
			else
				throw new InvalidParameterException("unable to locate media sample at time " + mediaSampleTime_);
			
			return (mediaSampleData);
		}
		
		/**
		 * Appends one sample (or, for sound, mediaSampleCount_ frames) at the output position and
		 * updates this track's tables. Counts go only into the first stts run. A new chunk starts
		 * when another track wrote last or when the data would push the chunk past maxChunkSize.
		 */
		void addMediaSample(byte[] data_, int mediaSampleCount_) throws IOException {
			long chunkOffset = outputStreamChannel.position();
			
			outputStream.write(data_);
			
			TimeToSample timeToSample = timeToSampleList.get(0);
			
			// Counts and durations use only the first stts run, the one the setters add.
			timeToSample.sampleCount += mediaSampleCount_;
			
			mediaDuration = (timeToSample.sampleCount * timeToSample.sampleDuration);
			
			// Converts the media duration to movie time: 100 frames of 1001 at media scale 30000,
			// with movie scale 30000, give 100100; 48000 sound frames at scale 48000 become 30000
			// at movie scale 30000.
			trackDuration = (int)((mediaDuration * movieHeader.timeScale) / mediaTimeScale);
			
			SampleDescription sampleDescription = sampleDescriptionList.get(0);
			
			Boolean newChunk = false;
			// lastTrackId is shared by all tracks, so alternating video and sound writes give each
			// write its own chunk. create sets it to -1 and track ids start at 1, so the first
			// sample always opens a chunk.
			if (lastTrackId != trackId) {
				lastTrackId = trackId;
				newChunk = true;
			}
			
			// A video track under 1000 pixels wide allows 2 MiB per chunk, so 700000-byte frames
			// fit two to a chunk and the third starts a new one.
			if (maxChunkSize < (chunkSize + data_.length)) {
				newChunk = true;
			}
			if (newChunk) {
				chunkOffsetList.add(chunkOffset);
				
				if (0xFFFFFFFFL < chunkOffset) {
					if (!extendedChunkOffsetAtom) {
						extendedChunkOffsetAtom = true;
					}
				}
				
				// stsc runs are compressed. The finished chunk's entry is added only when the list
				// is empty or its count differs from the last stored run; otherwise the object is
				// reused, and consecutive chunks with equal counts stay one run.
				if (null == sampleToChunk) {
					sampleToChunk = new SampleToChunk(-1, -1, -1);
				}
				else {
					Boolean updateSampleToChunkList = false;
					
					int numberOfEntries = sampleToChunkList.size();
					if (0 == numberOfEntries) {
						updateSampleToChunkList = true;
					}
					else {
						SampleToChunk lastSampleToChunk = sampleToChunkList.get(numberOfEntries - 1);
						if (lastSampleToChunk.samplesPerChunk != sampleToChunk.samplesPerChunk) {
							updateSampleToChunkList = true;
						}
					}
					
					if (updateSampleToChunkList) {
						sampleToChunkList.add(sampleToChunk);
						sampleToChunk = new SampleToChunk(-1, -1, -1);
					}
				}
				
				// firstChunk is 1-based: the chunk just added is number chunkOffsetList.size(),
				// e.g. 3 for the third chunk.
				sampleToChunk.firstChunk = chunkOffsetList.size();
				sampleToChunk.samplesPerChunk = 0;
				sampleToChunk.sampleDescriptionId = sampleDescription.getDataReferenceIndex();
				
				chunkSize = 0;
			}
			chunkSize += data_.length;
			sampleToChunk.samplesPerChunk += mediaSampleCount_;
			
			// For 1920x1080 v210 frames the first sample fixes the uniform size at 5529600 bytes.
			// For sound, 4000 bytes carrying 1000 frames give 4 bytes per frame.
			if (-1 == stszSampleSize) {
				// the size of one sample: a chunk of sound holds mediaSampleCount_ sample frames
				stszSampleSize = data_.length / mediaSampleCount_;
			}
			
			// Compressed formats keep stszSampleSize at 0 and record each sample's size.
			if (0 == stszSampleSize) {
				sampleSizeList.add(data_.length);
			}
		}

		/**
		 * Writes the complete trak atom into the moov buffer. Each container's size is first
		 * written as 0 and then patched with the distance from its start once its children are
		 * written, innermost first.
		 */
		void write(ByteBuffer bb_) {
			// The still-open stsc entry is added under the rule addMediaSample uses, and size()
			// counts it by the same comparison; close must therefore call getMoovSize before write
			// runs.
			int numberOfEntries = sampleToChunkList.size();
			if (0 == numberOfEntries) {
				sampleToChunkList.add(sampleToChunk);
			}
			else {
				SampleToChunk lastSampleToChunk = sampleToChunkList.get(numberOfEntries - 1);
				if (lastSampleToChunk.samplesPerChunk != sampleToChunk.samplesPerChunk) {
					sampleToChunkList.add(sampleToChunk);
				}
			}
			
			int atomStartTRAK = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeTRAK.atomType);
			
			// track
			bb_.putInt(0x0000005C); // track header atom size
			bb_.putInt(AtomType.kAtomTypeTKHD.atomType); // track header atom type 'tkhd'
			bb_.putInt(0x00000003); // version, flags
			
			// The creation and modification times both take the movie's creation time.
			bb_.putInt(movieHeader.creationTime); // track creation time
			bb_.putInt(movieHeader.creationTime); // track modification time
			bb_.putInt(trackId); // track ID
			bb_.putInt(0);
			bb_.putInt((int)trackDuration); // track duration
			bb_.putLong(0); // reserved
			
			bb_.putShort((short)0x0000); // layer
			bb_.putShort((short)0x0000); // alternate group
			
			// Sound's volume of 1 becomes 0x0100; video and timecode tracks set 0.
			bb_.putShort((short)(trackVolume << 8)); // track volume
			bb_.putShort((short)0x0000); // reserved
			
			matrix.write(bb_);
			
			// Width and height go in the upper 16 bits: 1920 becomes 0x07800000.
			bb_.putInt(trackWidth << 16); // width
			bb_.putInt(trackHeight << 16); // height
			
			// edit list atoms
			if (0 == editList.size()) {
				// A track without edits gets one edit spanning its whole duration from media time
				// 0.
				editList.add(new Edit(trackDuration, 0, 0x00010000));
			}
			
			int atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeEDTS.atomType);
			
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeELST.atomType);
			
			bb_.putInt(0);
			bb_.putInt(editList.size()); // number of entries
			
			int i = 0;
			for (Edit edit : editList) {
				bb_.putInt((int)edit.getTrackDuration()); // firstEditElstDur
				bb_.putInt(edit.getMediaTime()); // firstEditElstTime
				bb_.putInt(edit.getMediaRate()); // firstEditElstRate
				
				++i;
			}
			
			// elst's size runs from its header (8 bytes after edts) to here, and edts adds its own
			// 8 header bytes; with one edit, elst is 28 bytes and edts 36.
			bb_.putInt(atomStart + 8, (bb_.position() - atomStart) - 8);
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// A tref atom is written only when the track has references; an entry with no ids
			// writes nothing.
			if (0 < trackReferenceTypeList.size()) {
				atomStart = bb_.position();
				bb_.putInt(0);
				bb_.putInt(AtomType.kAtomTypeTREF.atomType);
				for(TrackReferenceType trackReferenceType : trackReferenceTypeList) {
					trackReferenceType.write(bb_);
				}
				bb_.putInt(atomStart, bb_.position() - atomStart);
			}
			
			// media atoms
			int atomStartMDIA = bb_.position();
			bb_.putInt(0x00000000); // atomSize
			bb_.putInt(AtomType.kAtomTypeMDIA.atomType); // 'mdia'
			
			bb_.putInt(0x00000020); // atom size
			bb_.putInt(AtomType.kAtomTypeMDHD.atomType); // 'mdhd'
			
			bb_.putInt(0x00000000); // flags, version
			bb_.putInt(movieHeader.creationTime); // creation time
			bb_.putInt(movieHeader.creationTime); // modification time
			
			bb_.putInt(mediaTimeScale); // time scale
			
			bb_.putInt((int)mediaDuration); // mediaDuration
			bb_.putShort((short)0); // language
			bb_.putShort((short)0); // quality
			
			// handlerReference atom
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeHDLR.atomType);
			bb_.putInt(0);
			// The hdlr type and subtype come from the media information, e.g. mhlr and vide for a
			// video track.
			bb_.putInt(mediaInformation.componentType.atomType);
			bb_.putInt(mediaInformation.componentSubtype.atomType);
			
			bb_.putInt(AtomType.kAtomTypeAPPL.atomType);
			
			bb_.putInt(0);
			bb_.putInt(0);
			
			bb_.put((byte)mediaInformation.handlerComponentName.length());
			for(i=0;mediaInformation.handlerComponentName.length()>i;i++) {
				bb_.put((byte)mediaInformation.handlerComponentName.charAt(i));
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// media information
			int atomStartMINF = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeMINF.atomType);
			
			mediaInformation.write(bb_);
			
			// data handler reference
			String handlerComponentName = "Apple Alias Data Handler";
			
			// Data handler hdlr: 32 fixed bytes plus the length byte and the 24 name characters,
			// the 57 that size() adds.
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeHDLR.atomType);
			bb_.putInt(0);
			
			bb_.putInt(AtomType.kAtomTypeDHLR.atomType);
			bb_.putInt(AtomType.kAtomTypeALIS.atomType);
			bb_.putInt(AtomType.kAtomTypeAPPL.atomType);
			bb_.putInt(0);
			bb_.putInt(0);
			
			bb_.put((byte)handlerComponentName.length());
			for(i=0;handlerComponentName.length()>i;i++) {
				bb_.put((byte)handlerComponentName.charAt(i));
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// data information
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeDINF.atomType);
			
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeDREF.atomType);
			
			bb_.putInt(0); // flags, version
			bb_.putInt(dataReferenceList.size());
			
			// Each data reference is written as a 12-byte alis entry with the self-reference flag,
			// whatever its fields hold; alias records are not written here.
			for(i=0;dataReferenceList.size()>i;i++) {
				bb_.putInt(12);
				bb_.putInt(AtomType.kAtomTypeALIS.atomType);
				bb_.putInt(0x00000001); // flags, version - flag 1 means self-reference
			}
			
			// dref's size leaves out dinf's 8-byte header; with one entry, dref is 28 bytes and
			// dinf 36.
			bb_.putInt(atomStart + 8, (bb_.position() - atomStart) - 8);
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// sample table
			int atomStartSTBL = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeSTBL.atomType);
			
			// sample description
			atomStart = bb_.position();
			bb_.putInt(0x00000000); // sample description size
			bb_.putInt(AtomType.kAtomTypeSTSD.atomType); // 'stsd'
			
			bb_.putInt(0); // flags, version
			
			bb_.putInt(sampleDescriptionList.size());
			
			for(SampleDescription sampleDescription : sampleDescriptionList) {
				sampleDescription.write(bb_);
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// time to sample
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeSTTS.atomType);
			
			bb_.putInt(0); // flags, version
			bb_.putInt(timeToSampleList.size());
			
			// The total sample count over the stts runs is also the count written into stsz.
			int mediaSampleCount = 0;
			for(TimeToSample timeToSample : timeToSampleList) {
				bb_.putInt(timeToSample.sampleCount);
				bb_.putInt(timeToSample.sampleDuration);
				
				mediaSampleCount += timeToSample.sampleCount;
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// sample to chunk
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeSTSC.atomType);
			
			bb_.putInt(0); // flags, version
			bb_.putInt(sampleToChunkList.size());
			
			for(SampleToChunk sampleToChunk : sampleToChunkList) {
				bb_.putInt(sampleToChunk.firstChunk);
				bb_.putInt(sampleToChunk.samplesPerChunk);
				bb_.putInt(sampleToChunk.sampleDescriptionId);
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// sample sizes
			atomStart = bb_.position();
			bb_.putInt(0);
			bb_.putInt(AtomType.kAtomTypeSTSZ.atomType);
			
			bb_.putInt(0); // flags, version
			// A uniform size lists no entries; with size 0, each recorded size follows.
			bb_.putInt(stszSampleSize); // sampleUniformSize
			bb_.putInt(mediaSampleCount); // number of media samples
			
			if (0 == stszSampleSize) {
				for(Integer sampleSize : sampleSizeList) {
					bb_.putInt(sampleSize.intValue());
				}
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// chunk offset
			
			atomStart = bb_.position();
			bb_.putInt(0);
			// co64 entries are 8 bytes and stco entries 4; stco keeps the low 32 bits of each
			// offset.
			bb_.putInt(extendedChunkOffsetAtom ? AtomType.kAtomTypeCO64.atomType : AtomType.kAtomTypeSTCO.atomType);
			
			bb_.putInt(0);
			bb_.putInt(chunkOffsetList.size());
			
			if (extendedChunkOffsetAtom) {
				for(Long chunkOffset : chunkOffsetList) {
					bb_.putLong(chunkOffset);
				}
			}
			else {
				for(Long chunkOffset : chunkOffsetList) {
					bb_.putInt(chunkOffset.intValue());
				}
			}
			
			bb_.putInt(atomStart, bb_.position() - atomStart);
			
			// Patching stbl, minf, mdia and trak last makes each size cover every atom nested in
			// it.
			bb_.putInt(atomStartSTBL, bb_.position() - atomStartSTBL);
			
			bb_.putInt(atomStartMINF, bb_.position() - atomStartMINF);
			
			bb_.putInt(atomStartMDIA, bb_.position() - atomStartMDIA);
			
			bb_.putInt(atomStartTRAK, bb_.position() - atomStartTRAK);
		}
		
		
		/**
		 * Predicts write's byte count without writing, so that the moov buffer can be allocated
		 * before any track is written; every term must follow the matching part of write.
		 */
		int size() {
			int size = 8;
			
			// track
			size += 0x0000005C;
			
			// The edts and elst headers (8 + 16) plus 12 bytes per edit, counting the default edit
			// that write adds to an empty list.
			size += 8;
			size += 16;
			if (0 == editList.size()) {
				size += 12;
			}
			else {
				size += (editList.size() * 12);
			}
			
			// track reference type atom
			if (0 < trackReferenceTypeList.size()) {
				for(TrackReferenceType trackReferenceType : trackReferenceTypeList) {
					size += trackReferenceType.size();
				}
				// size already holds the tkhd bytes here, so the test always passes and the tref
				// header is counted whenever references exist.
				if (0 < size) {
					size += 8;
				}
			}
			
			// The mdia header and the 32-byte mdhd, then hdlr's 32 fixed bytes plus its name.
			size += 8;
			size += 32;
			
			size += 32;
			if (0 < mediaInformation.handlerComponentName.length()) {
				size += mediaInformation.handlerComponentName.length() + 1;
			}
			
			size += 8;
			size += mediaInformation.size();
			
			// data handler reference
			size += 57;
			// data information
			size += 8;
			// dinf's 8 and dref's 16 header bytes; each entry adds its own size, 12 for a self
			// reference.
			size += 16;
			if (0 < dataReferenceList.size()) {
				for(DataReference dataReference : dataReferenceList) {
					size += dataReference.size();
				}
			}
			
			// sample table
			size += 8;
			// sample descriptions
			size += 16;
			
			for(SampleDescription sampleDescription : sampleDescriptionList) {
				size += sampleDescription.size();
			}
			
			size += 16;
			size += (timeToSampleList.size() * 8);
			
			size += 16;
			if (0 == sampleToChunkList.size()) {
				size += 12;
			}
			else {
				size += (sampleToChunkList.size() * 12);
				
				// Counts the still-open stsc entry that write will add, by the same comparison;
				// with an empty list it is counted as the single entry.
				SampleToChunk lastSampleToChunk = sampleToChunkList.get(sampleToChunkList.size() - 1);
				if (lastSampleToChunk.samplesPerChunk != sampleToChunk.samplesPerChunk) {
					size += 12;
				}
			}
			
			// The stsz header is 20 bytes; sampleSizeList is filled only when sizes vary.
			size += 20;
			size += (sampleSizeList.size() * 4);
			
			size += 16;
			if (extendedChunkOffsetAtom) {
				size += (chunkOffsetList.size() * 8);
			}
			else {
				size += (chunkOffsetList.size() * 4);
			}
			
			return size;
		}
	}
	
	/**
	 * One tref type entry: an atom type followed by the 32-bit ids of the tracks it refers to.
	 */
	class TrackReferenceType {
		AtomType type;		// "type" is one of {"tmcd", "chap", "scpt", "sync"};
		
		ArrayList<Integer> trackIdList = new ArrayList<Integer>();
		
		AtomType getType() {
			return(type);
		}
		
		void setType(AtomType type_) {
			type = type_;
		}
		
		void addTrackId(int trackId_) {
			trackIdList.add(trackId_);
		}
		
		/**
		 * Reads from the buffer's current position and advances it: size, type, then (size - 8) /
		 * 4 track ids.
		 */
		void read(ByteBuffer bb_) {
			int size = bb_.getInt();		// size
			type = AtomType.fromInt(bb_.getInt());
			
			if (8 < size) {
				int count = (size - 8) / 4;
				
				for (int i = 0 ; count > i ; i++) {
					int trackId = bb_.getInt();
					trackIdList.add(trackId);
				}
			}
		}

		/**
		 * An entry with no ids writes nothing, matching size() returning 0.
		 */
		void write(ByteBuffer bb_) {
			if (0 < trackIdList.size()) {
				bb_.putInt(8 + (4 * trackIdList.size()));		// size
				bb_.putInt(getType().atomType);		// 'type'
				
				for(Integer trackId : trackIdList) {
					bb_.putInt(trackId);
				}
			}
		}
		
		int size() {
			int size = 0;
			if (0 < trackIdList.size()) {
				size += 8;		// size, type
				size += 4 * trackIdList.size();
			}
			return(size);
		}
	}

	/**
	 * One elst entry, written as three 32-bit values: track duration in movie time, start time in
	 * the media, and rate.
	 */
	class Edit {
		long trackDuration;
		int mediaTime;
		int mediaRate;
		
		Edit(long trackDuration_, int mediaTime_, int mediaRate_) {
			trackDuration = trackDuration_;
			mediaTime = mediaTime_;
			mediaRate = mediaRate_;
		}
		
		long getTrackDuration() {
			return(trackDuration);
		}
		
		int getMediaTime() {
			return(mediaTime);
		}
		
		int getMediaRate() {
			return(mediaRate);
		}
	}
	
	/**
	 * The nine 32-bit coefficients of the movie and track transform, read and written in order;
	 * the constructor sets entries 0, 4 and 8 and zeroes the rest.
	 */
	class Matrix {
		int[] coefficients = new int[9];
		
		Matrix() {
			coefficients[0] = coefficients[4] = 0x00010000;
			coefficients[8] = 0x40000000;
			coefficients[1] = coefficients[2] = coefficients[3] = coefficients[5] = coefficients[6] = coefficients[7] = 0x00000000;
		}
		
		void read(ByteBuffer bb_, int offset) {
	        for (int i = 0 ; 9 > i ; i++) {
	        	coefficients[i] = bb_.getInt(offset + (i << 2));
	        }
		}

		void write(ByteBuffer bb_) {
	        for (int i = 0 ; 9 > i ; i++) {
	        	bb_.putInt(coefficients[i]);
	        }
		}
	}

	/**
	 * The mvhd fields this class needs: times, movie time scale and duration, the matrix, and the
	 * id for the next new track, which addTrack hands out and increments.
	 */
	class MovieHeader {
		int creationTime;
		int modificationTime;
		int timeScale;
		long duration;
		Matrix matrix = new Matrix();
		int nextTrackId = 1;

		/**
		 * Offsets within the atom: creation time at 12, modification time at 16, time scale at 20,
		 * duration at 24 (read unsigned), matrix at 44 and next track id at 104.
		 */
		void read(ByteBuffer bb_, int offset) {
			creationTime = bb_.getInt(offset + 12);
			modificationTime = bb_.getInt(offset + 16);
			timeScale = bb_.getInt(offset + 20);
			duration = bb_.getInt(offset + 24) & 0xFFFFFFFFL;
	        matrix.read(bb_, offset + 44);
	        nextTrackId = bb_.getInt(offset + 104);
		}

		/**
		 * Writes the 108-byte (0x6C) atom in the layout read expects; the modification time
		 * repeats the creation time.
		 */
		void write(ByteBuffer bb_) {
			bb_.putInt(0x0000006C); // movie header atom size
			bb_.putInt(AtomType.kAtomTypeMVHD.atomType); // 'mvhd'
			bb_.putInt(0); // flags, version
			
			bb_.putInt(creationTime); // creation time
			bb_.putInt(creationTime); // modification time
			bb_.putInt(timeScale); // time scale
			
			bb_.putInt((int)duration); // movie duration
			bb_.putInt(0x00010000); // preferred rate
			bb_.putShort((short)0x0100); // preferred volume
			
			bb_.putLong(0); // reserved
			bb_.putShort((short)0x0000); // reserved
			
			// matrix
			matrix.write(bb_);
			
			// preview time, preview duration, poster time, selection time, selection duration, current time
			for(int i=0;6>i;i++) {
				bb_.putInt(0);
			}
			
	        bb_.putInt(nextTrackId); // next track ID
		}
		
		/**
		 * 8 + 4 + 96 = 108 bytes, matching write.
		 */
		int size() {
			int size = 8; // size + type
			size += 4; // flags + version
			size += 96; // creation time + modification time + time scale + duration + preferred rate + preferred volume + reserved 10 bytes + matrix 36 bytes + preview time + preview duration + poster time + selection time + selection duration + current time + next track id
			return size;
		}
	}

	/**
	 * Parses a movie for reading. A first pass reads top-level atom headers from the file, copies
	 * ftyp into fileHeader and stops once moov is loaded. A second pass walks the moov bytes as a
	 * flat sequence, stepping into container atoms and parsing the leaves into Track objects. The
	 * file is closed afterwards; later sample reads reopen media through each data reference.
	 */
	@Override
	public void open(String filename_) throws IOException {
		movieHeader = new MovieHeader();
		trackList = new ArrayList<Track>();
		
		FileInputStream inputStream_ = new FileInputStream(filename_);
		FileChannel fileChannel = inputStream_.getChannel();
		
		byte[] buffer = new byte[8];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		byte[] moovData = null;

		Boolean parse = true;
		try {
			while (parse) {
				long atomStart = fileChannel.position();
				
				// Fewer than 4 bytes left ends the scan.
				if (4 != inputStream_.read(buffer, 0, 4)) {
					break; // end of file
				}
				// Sizes are read as unsigned 32-bit values.
				long atomSize = bb.getInt(0) & 0xFFFFFFFFL;
				
				inputStream_.read(buffer, 0, 4);
				final int atomType = bb.getInt(0);
				
				if (0L > atomSize) {
					break; // invalid atom size
				}
				
				// A size of 1 means a 64-bit size follows the type.
				if (1L == atomSize) { // then read the extended size atom
					inputStream_.read(buffer, 0, 8);
					atomSize = bb.getLong(0);
				}
				
				// A size under 8, including 0, or one running past the end of the file stops the
				// scan.
				if ((8L > atomSize) || ((fileChannel.size() - atomStart) < atomSize)) {
					break; // invalid atom size
				}
				
				AtomType type = AtomType.fromInt(atomType);
				// ftyp and moov are loaded into arrays, so one too large for an int-indexed array
				// stops the scan.
				if (((AtomType.kAtomTypeFTYP == type) || (AtomType.kAtomTypeMOOV == type)) && ((Integer.MAX_VALUE - 16) < atomSize)) {
					break; // atom too large to load
				}
				switch (type) {
					case kAtomTypeFTYP:
						fileChannel.position(atomStart);
						// fileHeader gets 16 bytes more than the atom, but only atomSize bytes are
						// read into it.
						fileHeader = new byte[(int)atomSize + 16];
						inputStream_.read(fileHeader, 0, (int)atomSize);
						break;
						
					case kAtomTypeMOOV:
						fileChannel.position(atomStart);
						moovData = new byte[(int)atomSize];
						inputStream_.read(moovData, 0, (int)atomSize);
						// Loading moov ends the first pass, so atoms after it are never visited.
						parse = false;
						moovAtomStart = atomStart; //Save the start of the MOOV atom
						break;
						
					default:
						// Moving the stream's channel also moves the stream, so the next header
						// read starts at the next atom.
						fileChannel.position(atomStart + atomSize);
						break;
				}
			}
			
			if ((null != moovData) && (0 < moovData.length)) {
				ByteBuffer bb_ = ByteBuffer.wrap(moovData);
				bb_.order(ByteOrder.BIG_ENDIAN);
				
				Track track = null;
				SampleDescription sampleDescription = null;
				
				parse = true;
				while (parse) {
					int atomStart = bb_.position();
					
					// Fewer than 8 bytes left cannot hold a header, so the walk stops.
					if(bb_.limit()<(atomStart+8)) {
						break;
					}
						
					long atomSize = bb_.getInt() & 0xFFFFFFFFL;
					final int atomType = bb_.getInt();
					
					if (1 == atomSize) {
						atomSize = bb_.getLong();
					}
					
					if ((8L > atomSize) || ((long)(bb_.limit() - atomStart) < atomSize)) {
						break; // invalid atom size
					}
					
					int size;
					int offsetEntry;

					AtomType type = AtomType.fromInt(atomType);
					switch (type) {
						// For a container the position is already past its 8-byte header, so the
						// next iteration reads its first child; leaf atoms jump to their end.
						case kAtomTypeMOOV:
						case kAtomTypeTRAK:
						case kAtomTypeEDTS:
						case kAtomTypeMDIA:
						case kAtomTypeMINF:
						case kAtomTypeDINF:
						case kAtomTypeSTBL:
							// container atoms: descend into the children
							break;
											
						case kAtomTypeMVHD:
							movieHeader.read(bb_, atomStart);
							bb_.position(atomStart + (int)atomSize);
							break;
							
						// Each tkhd starts a new Track, and the atoms after it, up to the next
						// tkhd, fill that track; they must therefore follow their own tkhd, as
						// they do inside a trak.
						case kAtomTypeTKHD:
							track = new Track();
							
							// Enabled is bit 0 of the flags word at 8; the track id is at 20 and
							// the duration at 28, read unsigned.
							track.setEnabled(1 == (bb_.getInt(atomStart + 8) & 0x00000001));
							
							track.setTrackId(bb_.getInt(atomStart + 20));
							
							track.setTrackDuration(bb_.getInt(atomStart + 28) & 0xFFFFFFFFL);					
							
							trackList.add(track);
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeELST:
							// edit atom
							size = bb_.getInt(atomStart + 12);
							// elst holds its entry count at 12 and 12-byte entries from 16.
							for (int i = 0 ; size > i ; i++) {
								long trackDuration = bb_.getInt(atomStart + 16 + (i * 12)) & 0xFFFFFFFFL;
								int mediaTime = bb_.getInt(atomStart + 20 + (i * 12));
								int mediaRate = bb_.getInt(atomStart + 24 + (i * 12));
								
								Edit edit = new Edit(trackDuration, mediaTime, mediaRate);
								
								track.addEdit(edit);
							}
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeMDHD:
							// mdhd holds the media time scale at 20 and the unsigned duration at
							// 24.
							track.setMediaTimeScale(bb_.getInt(atomStart + 20));
							track.setMediaDuration(bb_.getInt(atomStart + 24) & 0xFFFFFFFFL);
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeHDLR:
							bb_.position(atomStart + (int)atomSize);
							break;
							
						// The media header atom picks both the media information and the kind of
						// sample description that stsd fills, so it must come before stsd in the
						// track.
						case kAtomTypeSMHD:
							SoundMediaInformation smhd = new SoundMediaInformation();
							track.setMediaInformation(smhd);
							
							sampleDescription = new SoundSampleDescription();
							
							bb_.position(atomStart + (int)atomSize);
							break;
						
						case kAtomTypeVMHD:
							VideoMediaInformation vmhd = new VideoMediaInformation();
							track.setMediaInformation(vmhd);
							
							sampleDescription = new VideoSampleDescription();
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeGMHD:
							BaseMediaInformation gmhd = new BaseMediaInformation();
							track.setMediaInformation(gmhd);
							
							sampleDescription = new BaseSampleDescription();
							
							bb_.position(atomStart + (int)atomSize);
							break;
						
						case kAtomTypeGMIN:
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeDREF:
							// A self reference takes the movie's own file name; an alias reference
							// names a file in the movie's folder.
							size = bb_.getInt(atomStart + 12);
							offsetEntry = atomStart + 16;
							for (int i = 0 ; size > i ; i++) {
								DataReference dataReference = new DataReference();
								dataReference.read(bb_, offsetEntry);
								if (dataReference.selfReference) {
									dataReference.filename = filename_;
								} else if (null != dataReference.macAliasRecord) {
									// the alias names the media file, looked up beside this movie
									dataReference.filename = new File(new File(filename_).getAbsoluteFile().getParentFile(), dataReference.macAliasRecord.filename.trim()).getPath();
								}
								track.addDataReference(dataReference);
								
								// Entries are walked by their size fields.
								int dataReferenceSize = bb_.getInt(offsetEntry);
								offsetEntry += dataReferenceSize;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeSTSD:
							size = bb_.getInt(atomStart + 12);
							offsetEntry = atomStart + 16;
							
							for (int i = 0 ; size > i ; i++) {
								// Entries are read at absolute offsets and advanced by each
								// entry's size field.
								int sampleDescriptionSize = bb_.getInt(offsetEntry);
								sampleDescription.read(bb_, offsetEntry);
								track.addSampleDescription(sampleDescription);
								offsetEntry += sampleDescriptionSize;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeSTTS:
							// stts, stss, stsc and stco share this layout, an entry count at 12
							// and entries from 16; stsz instead has its uniform size at 12, the
							// count at 16 and entries from 20.
							size = bb_.getInt(atomStart + 12);
							offsetEntry = atomStart + 16;
							
							for (int i = 0 ; size > i ; i++) {
								int sampleCount = bb_.getInt(offsetEntry);
								int sampleDuration = bb_.getInt(offsetEntry + 4);
								
								track.addTimeToSample(new TimeToSample(sampleCount, sampleDuration));
								
								offsetEntry += 8;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeSTSS:
							size = bb_.getInt(atomStart + 12);
							offsetEntry = atomStart + 16;
							
							for (int i = 0 ; size > i ; i++) {
								track.addSyncSample(bb_.getInt(offsetEntry));
								offsetEntry += 4;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeSTSC:
							size = bb_.getInt(atomStart + 12);
							offsetEntry = atomStart + 16;
							
							for (int i = 0 ; size > i ; i++) {
								int firstChunk = bb_.getInt(offsetEntry);
								int samplesPerChunk = bb_.getInt(offsetEntry + 4);
								int sampleDescriptionId = bb_.getInt(offsetEntry + 8);
								
								track.addSampleToChunk(new SampleToChunk(firstChunk, samplesPerChunk, sampleDescriptionId));
								offsetEntry += 12;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeSTSZ:
							int sampleUniformSize = bb_.getInt(atomStart + 12);
							size = bb_.getInt(atomStart + 16);
							
							// Per-sample sizes are stored only when the uniform size is 0.
							if (0 == sampleUniformSize) {
								offsetEntry = atomStart + 20;
								for (int i = 0 ; size > i ; i++) {
									track.addSampleSize(bb_.getInt(offsetEntry));
									offsetEntry += 4;
								}
							}
							
							track.setSampleSizes(sampleUniformSize);
							
							bb_.position(atomStart + (int)atomSize);
							break;
												
						case kAtomTypeSTCO:
							offsetEntry = atomStart + 16;
							size = bb_.getInt(atomStart + 12);
												
							for (int i = 0 ; size > i ; i++) {
								// 32-bit offsets are read unsigned into longs; co64 below reads
								// 64-bit offsets into the same list.
								track.addChunkOffset(bb_.getInt(offsetEntry) & 0xFFFFFFFFL);
								offsetEntry += 4;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						case kAtomTypeCO64:	
							offsetEntry = atomStart + 16;
							size = bb_.getInt(atomStart + 12);
							
							for (int i = 0 ; size > i ; i++) {
								track.addChunkOffset(bb_.getLong(offsetEntry));
								offsetEntry += 8;
							}
							
							bb_.position(atomStart + (int)atomSize);
							break;
							
						default:
							bb_.position(atomStart + (int)atomSize);
							break;
					}
				}
				
				// The frame rate is the video track's media time scale over its first stts
				// duration, e.g. 30000 and 1001.
				track = getTrack(TrackType.kTrackTypeVideo);
				if ((null != track) && (null != frameInfo)) {
					frameInfo.setFrameRate(track.getMediaTimeScale(), track.timeToSampleList.get(0).getSampleDuration());
				}
			}
		}
		finally {
			// Both are closed even if parsing throws.
			if (null != fileChannel) {
				fileChannel.close();
			}
			if (null != inputStream_) {
				inputStream_.close();
			}
		}
	}
	
	/**
	 * Counts the frames of the first video track in trackList, whatever trackIndex says: media
	 * duration over the first stts duration, e.g. 100100 / 1001 = 100. Returns 0 without a video
	 * track.
	 */
	@Override
	public int frameCount() {
		int frameCount = 0;
		
		Track track = null;
		MediaInformation mediaInformation = null;
		for(Track trackTemp : trackList) {
			mediaInformation = trackTemp.getMediaInformation();
            if (null != mediaInformation) {
                if (AtomType.kAtomTypeVIDE == mediaInformation.getSubtype()) {
                	track = trackTemp;
                	break;
                }
            }
		}
		
		if (null != track) {
			frameCount = (int)(track.getMediaDuration() / track.timeToSampleList.get(0).getSampleDuration());
		}
		
		return (frameCount);
	}
	
	/**
	 * Reads one frame of the selected video track. The frame number becomes a media time through
	 * the first stts duration, the sample bytes are wrapped with frameInfo, and known uncompressed
	 * formats are unpacked into planes; other formats come back as the raw sample bytes.
	 */
	@Override
	public FrameBuffer readFrame(int frame) throws IOException {
        FrameBuffer frameBuffer = null;
	
		Track track = getTrack(TrackType.kTrackTypeVideo);
		
        if (null != track) {
	        // Frame 10 at duration 1001 is media time 10010; the product is computed in long and
	        // then cast to int.
	        int mediaSampleTime = (int)((long)frame * track.timeToSampleList.get(0).getSampleDuration());
			byte mediaSampleData[] = getMediaSample(TrackType.kTrackTypeVideo, mediaSampleTime, null);
        
            frameBuffer = FrameBuffer.createFrameBuffer(frameInfo, mediaSampleData, mediaSampleData.length);
            
			if (null != frameBuffer) {
				VideoSampleDescription sampleDescription = (VideoSampleDescription)track.sampleDescriptionList.get(0);
				
				FrameInfo.eDataFormatType dataFormatType = sampleDescription.getDataFormatType();
	            if (FrameInfo.eDataFormatType.kDataFormatTypeV210 == dataFormatType) {
	            	frameBuffer = unpack_v210(frameBuffer);
	            }
	            else
	            if (FrameInfo.eDataFormatType.kDataFormatType2VUY == dataFormatType) {
	            	frameBuffer = unpack_2vuy(frameBuffer);
	            }
	            else
	            if (FrameInfo.eDataFormatType.kDataFormatTypeRAW_ == dataFormatType) {
	            	frameBuffer =  unpack_raw(frameBuffer);
	            }
	            else
	            if (FrameInfo.eDataFormatType.kDataFormatTypeR10K == dataFormatType) {
	            	frameBuffer =  unpack_R10k(frameBuffer);
	            }
	            else
	            if (FrameInfo.eDataFormatType.kDataFormatTypeB64A == dataFormatType) {
	            	frameBuffer =  unpack_b64a(frameBuffer);
	            }
			}
        }
		
		return(frameBuffer);
	}

	/**
	 * Starts a new movie for writing: resets the tracks and the movie header, seeds the user data,
	 * and writes a 48-byte header that close later patches, so media data begins at byte 48.
	 */
	@Override
	public void create(String filename_) throws IOException {
		movieHeader = new MovieHeader();
		trackList = new ArrayList<Track>();
		
		lastTrackId = -1;
		
		udtaList.clear();
		udtaList.add(new UserData(0xA96D616B, "Sample Vendor"));
		udtaList.add(new UserData(0xA96D616C, "http://www.vendor.example/"));
		
		// Layout: a 32-byte ftyp atom, an 8-byte wide atom at 32, and an mdat header at 40 whose
		// size stays 0 until close fills it.
		fileHeader = new byte[48];
		ByteBuffer bb = ByteBuffer.wrap(fileHeader);
		
		bb.putInt(0x00000020);
		bb.putInt(AtomType.kAtomTypeFTYP.atomType);
		bb.putInt(AtomType.kAtomTypeQT__.atomType);
		bb.putInt(0x20050300);
		bb.putInt(AtomType.kAtomTypeQT__.atomType);
		bb.putInt(0x00000000);
		bb.putInt(0x00000000);
		bb.putInt(0x00000000);
		
		bb.putInt(0x00000008);
		bb.putInt(AtomType.kAtomTypeWIDE.atomType);
		
		bb.putInt(0x00000000);
		bb.putInt(AtomType.kAtomTypeMDAT.atomType);
		
		// The creation time is taken now, in seconds from the Mac epoch, and reused for every
		// track and media header.
		movieHeader.creationTime = toMacEpochTime(new Date());
		
		// create the file
		outputStream = new FileOutputStream(filename_);
		outputStreamChannel = outputStream.getChannel();
		
		// write the top level and movie atoms
		outputStream.write(fileHeader);
	}

	/**
	 * Configures video output from the frame description. It sets the movie time scale, creates a
	 * video track if there is none, and gives each video track its size, time scale, a new sample
	 * description with colr, fiel, pasp and clap (plus ares for AVDN formats), a sample size mode,
	 * a chunk limit and one stts run. It must follow create and come before writeFrame and
	 * setTimecodeInfo.
	 */
	@Override
	public void setFrameInfo(FrameInfo frameInfo_) {
		if(null != frameInfo_) {
			frameInfo = frameInfo_;
			
			movieHeader.timeScale = frameInfo.getTimeScale();
			
			int shift;
			// Chunk limit by width: under 1000 gives 1 << 21 (2 MiB), under 3840 gives 4 MiB, and
			// wider frames 8 MiB.
			if (1000 > frameInfo.getWidth()) {
				shift = 21;
			}
			else {
				if (3840 > frameInfo.getWidth()) {
					shift = 22;
				}
				else {
					shift = 23;
				}
			}
			
			int trackCount = getTrackCount(TrackType.kTrackTypeVideo);
			if (0 == trackCount) {
				addTrack(TrackType.kTrackTypeVideo);
				
				trackCount = getTrackCount(TrackType.kTrackTypeVideo);
			}
			
			for (int index = 0 ; trackCount > index ; index++) {
				Track track = getTrack(TrackType.kTrackTypeVideo, index);
				track.trackWidth = frameInfo.getWidth();
				track.trackHeight = frameInfo.getHeight();
				track.trackVolume = 0;
				track.mediaTimeScale = frameInfo.getTimeScale();
				
				// Each call appends another description; writeFrame and readFrame use only the
				// first.
				VideoSampleDescription sampleDescription = new VideoSampleDescription();
				sampleDescription.dataReferenceIndex = 1;
				sampleDescription.dataFormatType = frameInfo.getDataFormatType();
				sampleDescription.addExtension(sampleDescription.new ColrExtension(frameInfo));
				sampleDescription.addExtension(sampleDescription.new FielExtension(frameInfo));
				sampleDescription.addExtension(sampleDescription.new PaspExtension(frameInfo));
				sampleDescription.addExtension(sampleDescription.new ClapExtension(frameInfo));
				if ((FrameInfo.eDataFormatType.kDataFormatTypeAVDN440X == sampleDescription.dataFormatType) ||
					(FrameInfo.eDataFormatType.kDataFormatTypeAVDN220X == sampleDescription.dataFormatType) ||
					(FrameInfo.eDataFormatType.kDataFormatTypeAVDN220 == sampleDescription.dataFormatType) ||
					(FrameInfo.eDataFormatType.kDataFormatTypeAVDN145 == sampleDescription.dataFormatType) ||
					(FrameInfo.eDataFormatType.kDataFormatTypeAVDN100 == sampleDescription.dataFormatType) ||
					(FrameInfo.eDataFormatType.kDataFormatTypeAVDN36 == sampleDescription.dataFormatType)) { 		// DNx HD
					sampleDescription.addExtension(sampleDescription.new AvidDNxHDExtensions(frameInfo));		// 'ARES'
				}
			
				track.sampleDescriptionList.add(sampleDescription);
				
				// Compressed formats get per-sample sizes (0); others get -1, which the first
				// sample's size replaces.
				track.stszSampleSize = sampleDescription.dataFormatType.isCompressed() ? 0 : 0xFFFFFFFF;		// variable size samples
				
				track.maxChunkSize = 1 << shift;
				
				// The stts run starts with 0 samples of one frame duration, and addMediaSample
				// counts frames into it.
				TimeToSample timeToSample = new TimeToSample(0, frameInfo.getFrameDuration());
				track.timeToSampleList.add(timeToSample);
			}
		}

	}

	
	/**
	 * Packs the frame into the first video track's sample format and appends it as one sample;
	 * samples are stored in call order.
	 */
	@Override
	public void writeFrame(FrameBuffer frameBuffer_, int frame) throws IOException {
		Track track = getTrack(TrackType.kTrackTypeVideo);
		if (null != track) {
			VideoSampleDescription sampleDescription = (VideoSampleDescription)track.sampleDescriptionList.get(0);
			// Formats without a pack branch, R10K and the compressed ones, are appended from
			// rawData() unchanged.
			FrameInfo.eDataFormatType dataFormatType = sampleDescription.dataFormatType;
			
			// convert to output format
			if (FrameInfo.eDataFormatType.kDataFormatTypeV210 == dataFormatType) {
				frameBuffer_ = pack_v210(frameBuffer_);
			}
			else
			if (FrameInfo.eDataFormatType.kDataFormatType2VUY == dataFormatType) {
				frameBuffer_ = pack_2vuy(frameBuffer_);
			}
			else
			if (FrameInfo.eDataFormatType.kDataFormatTypeRAW_ == dataFormatType) {
				frameBuffer_ = pack_raw(frameBuffer_);
			}
			else
			if (FrameInfo.eDataFormatType.kDataFormatTypeB64A == dataFormatType) {
				frameBuffer_ = pack_b64a(frameBuffer_);
			}
			
			track.addMediaSample(frameBuffer_.rawData(), 1);
		}
		else {
			throw new InvalidParameterException("no video track in movie");
		}
	}

	/**
	 * Finishes a movie being written, then releases any input file. On the output side it fixes
	 * the movie and timecode durations, appends the moov atom after the media data, and rewrites
	 * the patched 48-byte header at offset 0.
	 */
	@Override
	public void close() throws IOException {
		if (null != outputStream) {
			Track track = null;

			for(Track trackTemp : trackList) {
				track = trackTemp;
				
				final long trackDuration = track.getTrackDuration();
				// The movie duration is the longest track duration, all in movie time.
				if ((0 < trackDuration) && (movieHeader.duration < trackDuration)) {
					movieHeader.duration = trackDuration;
				}
			}

			// The timecode track is stretched over the whole movie: its time scale becomes the
			// movie's, and its one stts run's duration becomes the movie duration.
			track = getTrack(TrackType.kTrackTypeTimecode);
			if (null != track) {
				track.setMediaTimeScale(movieHeader.timeScale);
				track.setTrackDuration(movieHeader.duration);
				track.setMediaDuration(movieHeader.duration);
				
				TimeToSample timeToSample = track.timeToSampleList.get(0);
				timeToSample.sampleDuration = (int)(movieHeader.duration & 0xFFFFFFFFL);
			}
			
			// position is the 48 header bytes plus the media, so this is the media plus mdat's own
			// 8-byte header: 1000000 media bytes give 1000008.
			long mediaDataSize = outputStreamChannel.position() - fileHeader.length + 8;

			// The buffer is sized before any track is written, because Track.write adds the
			// pending stsc entry that Track.size counts separately.
			int moovDataSize = getMoovSize();
			
			byte[] moovData = new byte [moovDataSize];
			ByteBuffer bb = ByteBuffer.wrap(moovData);
			
			bb.putInt(0);
			bb.putInt(AtomType.kAtomTypeMOOV.atomType);
			
			movieHeader.write(bb);
			
			if (0 < udtaList.size()) {
				int atomStartUDTA = bb.position();
				bb.putInt(0); // filled in later
        		bb.putInt(AtomType.kAtomTypeUDTA.atomType);
				
        		for(UserData userData : udtaList) {
					userData.write(bb);
				}
				
        		bb.putInt(atomStartUDTA, bb.position() - atomStartUDTA);
			}
			
			// Tracks with no duration are skipped here and in getMoovSize alike, so the buffer
			// size and the bytes written agree.
			track = null;
			for(Track trackTemp : trackList) {
				track = trackTemp;
				
				long trackDuration = track.getTrackDuration();
				if (0 < trackDuration) {
					track.write(bb);
				}
			}
			
			// moov's own size is the total written; the atom is appended after the media data.
			bb.putInt(0, bb.position());
			
			outputStream.write(moovData, 0, bb.position());
			
			bb = ByteBuffer.wrap(fileHeader);
			
			// For media over 0xFFFFFFFF bytes, the wide slot at 32 becomes an mdat header with
			// size 1 and a 64-bit size at 40, and that size adds 8 more for the 16-byte header.
			if (0xFFFFFFFFL < mediaDataSize) {
				// replace the wide atom with a 64-bit mdat header
				bb.putInt(0x00000020, 1);
				bb.putInt(0x00000024, AtomType.kAtomTypeMDAT.atomType);
				
				// put the 64-bit size here
				bb.putLong(0x00000028, mediaDataSize + 8);
			}
			else {
				// keep the wide atom
				bb.putInt(0x00000020, 8);
				bb.putInt(0x00000024, AtomType.kAtomTypeWIDE.atomType);
				
				// set the size of the mdat atom
				bb.putInt(0x00000028, (int)mediaDataSize);
			}

			// The header is rewritten at offset 0 over the placeholder, and force then flushes
			// content and metadata to the device.
			outputStreamChannel.position(0);
			outputStream.write(fileHeader);
			
			outputStreamChannel.force(true);
			
			outputStreamChannel.close();
			outputStreamChannel = null;

			outputStream.flush();
			outputStream.close();
			outputStream = null;
		}
		
		// Input handles opened by sample reads are closed here as well, so close also ends reading
		// sessions.
		if (null != inputStreamChannel) {
			inputStreamChannel.close();
			inputStreamChannel = null;
		}
		
		if (null != inputStream) {
			inputStream.close();
			inputStream = null;
		}
		
		if (null != inputFile) {
			inputFile = null;
		}
	}
	
	/**
	 * Configures sound output. It creates a sound track if none exists, and gives each sound track
	 * volume 1, the sample rate as its time scale, a new sound description, a chunk limit of half
	 * a second and an stts run of one unit per sample frame.
	 */
	public void setSoundInfo(SoundInfo soundInfo_) {
		if(null != soundInfo_) {
			soundInfo = soundInfo_;
			
			int bytesPerFrame = ((soundInfo.getChannelCount() * soundInfo.getBitsPerSample()) >>> 3);
			
			int trackCount = getTrackCount(TrackType.kTrackTypeSound);
			if (0 == trackCount) {
				addTrack(TrackType.kTrackTypeSound);
				
				trackCount = getTrackCount(TrackType.kTrackTypeSound);
			}
			
			for (int index = 0 ; trackCount > index ; index++) {
				Track track = getTrack(TrackType.kTrackTypeSound, index);
				track.trackWidth = 0;
				track.trackHeight = 0;
				track.trackVolume = 1;
				track.mediaTimeScale = soundInfo.getSampleRate();
				
				SoundSampleDescription sampleDescription = new SoundSampleDescription();
				sampleDescription.dataReferenceIndex = 1;			// a sound sample refers to itself
				sampleDescription.dataFormatType = soundInfo.getDataFormatType();
				
				track.sampleDescriptionList.add(sampleDescription);
				
				track.stszSampleSize = sampleDescription.dataFormatType.isCompressed() ? 0 : 0xFFFFFFFF;		// variable size samples
				
				// At 48000 Hz with 4 bytes per frame the limit is 24000 * 4 = 96000 bytes.
				track.maxChunkSize = (soundInfo.getSampleRate() >>> 1) * bytesPerFrame;
				
				TimeToSample timeToSample = new TimeToSample(0, 1);
				track.timeToSampleList.add(timeToSample);
			}
		}
	}
	
	public SoundInfo getSoundInfo() {
		return(soundInfo);
	}
	
	/**
	 * Configures a timecode track: creates one if needed and gives it a 720x20 size, the video
	 * time scale, a tmcd description and one stts run of one frame duration. It reads frameInfo,
	 * so setFrameInfo must come first.
	 */
	public void setTimecodeInfo(TimecodeInfo timecodeInfo_) {
		if(null != timecodeInfo_) {
			timecodeInfo = timecodeInfo_;
				
			int trackCount = getTrackCount(TrackType.kTrackTypeTimecode);
			if (0 == trackCount) {
				addTrack(TrackType.kTrackTypeTimecode);
				
				trackCount = getTrackCount(TrackType.kTrackTypeTimecode);
			}
			
			for (int index = 0 ; trackCount > index ; index++) {
				Track track = getTrack(TrackType.kTrackTypeTimecode, index);
				track.trackWidth = 720;
				track.trackHeight = 20;
				track.trackVolume = 0;
				track.mediaTimeScale = frameInfo.getTimeScale();
				
				BaseSampleDescription sampleDescription = new BaseSampleDescription();
				sampleDescription.dataReferenceIndex = 1;
				sampleDescription.dataFormatType = timecodeInfo.getDataFormatType();
				sampleDescription.timeScale = frameInfo.getTimeScale();
				sampleDescription.frameDuration = frameInfo.getFrameDuration();
				sampleDescription.numberOfFrames = timecodeInfo.getNumberOfFrames();
			
				track.sampleDescriptionList.add(sampleDescription);
				
				track.stszSampleSize = sampleDescription.dataFormatType.isCompressed() ? 0 : 0xFFFFFFFF;		// variable size samples
				
				track.maxChunkSize = 2097152;
				
				TimeToSample timeToSample = new TimeToSample(0, frameInfo.getFrameDuration());
				track.timeToSampleList.add(timeToSample);
			}
		}
	}
	
	public TimecodeInfo getTimecodeInfo() {
		return(timecodeInfo);
	}
	
	/**
	 * The movie time scale, from setFrameInfo or from the mvhd read by open.
	 */
	public int getMovieTimeScale() {
		return(movieHeader.timeScale);
	}
	
	/**
	 * The movie duration; when writing, it is set only in close.
	 */
	public long getMovieDuration() {
		return(movieHeader.duration);
	}
	
	/**
	 * Duration of the selected track of this type in movie time, or 0 when there is no such track.
	 */
	public long getTrackDuration(TrackType trackType) {
		long duration = 0;
		
		Track track = getTrack(trackType);
		
		if (null != track) {
			duration = track.getTrackDuration();
		}
		
		return(duration);
	}
	
	/**
	 * Media duration in the selected track's own time scale, or 0 when there is no such track.
	 */
	public long getMediaDuration(TrackType trackType) {
		long duration = 0;
		
		Track track = getTrack(trackType);
		
		if (null != track) {
			duration = track.getMediaDuration();
		}
		
		return(duration);
	}
	
	/**
	 * Media time scale of the selected track, or 0 when there is no such track.
	 */
	public int getMediaTimeScale(TrackType trackType) {
		int timeScale = 0;
		
		Track track = getTrack(trackType);
		
		if (null != track) {
			timeScale = track.getMediaTimeScale();
		}
		
		return(timeScale);
	}
	
	/**
	 * Uses the shared trackIndex, so setTrackIndex affects every track type.
	 */
	private Track getTrack(TrackType trackType) {
		return(getTrack(trackType, trackIndex));
	}

	/**
	 * Returns the trackIndex_-th track (0-based) whose media information subtype matches the
	 * type's atom, or null; tracks without media information never match.
	 */
	private Track getTrack(TrackType trackType, int trackIndex_) {
		Track track = null;
		int i = 0;
		
		MediaInformation mediaInformation = null;
		for(Track trackTemp : trackList) {
			mediaInformation = trackTemp.getMediaInformation();
            if (null != mediaInformation) {
                if (trackType.atomType == mediaInformation.getSubtype()) {
                	if (trackIndex_ == i) {
                		track = trackTemp;
                		break;
                	}
                	
                	++i;
                }
            }
		}
		
		return(track);
	}
	
	/**
	 * Counts the tracks whose media information subtype matches the type.
	 */
	public int getTrackCount(TrackType trackType) {
		int trackCount = 0;
		
		MediaInformation mediaInformation = null;
		for(Track trackTemp : trackList) {
			mediaInformation = trackTemp.getMediaInformation();
            if (null != mediaInformation) {
                if (trackType.atomType == mediaInformation.getSubtype()) {
                	++trackCount;
                }
            }
		}
		
		return(trackCount);
	}
	
	/**
	 * Enabled flag of the selected track, or false when there is no such track.
	 */
	public boolean isTrackEnabled(TrackType trackType) {
		boolean enabled = false;
		
		Track track = getTrack(trackType);
		if (null != track) {
			enabled = track.isEnabled();
		}
		
		return(enabled);
	}
	
	/**
	 * Only video tracks are counted for selection.
	 */
	@Override
	public int getTrackCount() {
		return(getTrackCount(TrackType.kTrackTypeVideo));
	}

	@Override
	public int getTrackIndex() {
		return trackIndex;
	}
	
	/**
	 * There is no range check; an index past the last track makes getTrack return null.
	 */
	@Override
	public void setTrackIndex(int trackIndex_) {
		trackIndex = trackIndex_;
	}
	
	/**
	 * Records that the source track refers to the other track. Only timecode references are
	 * stored, as a tmcd tref entry holding the referenced track's id, and missing tracks are
	 * ignored.
	 */
	public void addTrackReference(TrackType trackTypeSource_, int trackIndexSource_, TrackType trackTypeRef_, int trackIndexRef_) {
		Track trackSource = getTrack(trackTypeSource_, trackIndexSource_);
		Track trackRef = getTrack(trackTypeRef_, trackIndexRef_);

		if ((null != trackSource) && (null != trackRef)) {
        	if (TrackType.kTrackTypeTimecode == trackTypeRef_) {
				TrackReferenceType trackReferenceType = new TrackReferenceType();
				trackReferenceType.setType(AtomType.kAtomTypeTMCD);
				trackReferenceType.addTrackId(trackRef.trackId);
				trackSource.trackReferenceTypeList.add(trackReferenceType);
			}
		}
	}
	
	/**
	 * Reads a sample of the selected track at a media time, using getMediaSampleSound for sound
	 * tracks. A time at or past the media duration, or a missing track, throws
	 * InvalidParameterException.
	 */
	public byte[] getMediaSample(TrackType trackType_, long mediaSampleTime_, int[] mediaSampleDuration_) throws IOException {
		byte[] mediaSampleData = null;
		
		Track track = getTrack(trackType_);
		
		if (null != track) {
			if (mediaSampleTime_ < track.getMediaDuration()) {
				if (TrackType.kTrackTypeSound == trackType_) {
					mediaSampleData = track.getMediaSampleSound(mediaSampleTime_, mediaSampleDuration_);
				}
				else {
					mediaSampleData = track.getMediaSample(mediaSampleTime_, mediaSampleDuration_);
				}
			}
			else {
				throw new InvalidParameterException("mediaSampleTime " + mediaSampleTime_ + " exceeds track duration " + track.getMediaDuration());
			}
		}
		else {
			throw new InvalidParameterException("track not found");
		}
		
		return (mediaSampleData);
	}
	
	/**
	 * Appends sample data to the selected track of this type. Null data or a count of 0 or less
	 * throws, with each problem named in the message.
	 */
	public void addMediaSample(TrackType trackType_, byte[] data_, int mediaSampleCount_) throws IOException {
		if ((null != data_) && (0 < mediaSampleCount_)) {
			Track track = getTrack(trackType_);
			
			if (null != track) {
				track.addMediaSample(data_, mediaSampleCount_);
			}
			else {
				throw new InvalidParameterException("track not found");
			}
		}
		else {
			String text = "";
			if (null == data_) {
				text += " data(null)";
			}
			
			if (0 >= mediaSampleCount_) {
				text += " mediaSampleCount(" + mediaSampleCount_ + ")";
			}
			
			throw new InvalidParameterException("Invalid parameter" + text);
		}
	}

	/**
	 * Creates a track with the media information for its type, the next track id and one
	 * self-referencing data reference. The returned index counts all tracks in trackList, not only
	 * those of this type; kTrackTypeUnknown gives -1.
	 */
	public int addTrack(TrackType trackType_) {
		int trackIndex = -1;
		
		if (TrackType.kTrackTypeUnknown != trackType_) {
			Track track = new Track();
			if (TrackType.kTrackTypeSound == trackType_) {
				track.setMediaInformation(new SoundMediaInformation());
			}
			else if (TrackType.kTrackTypeVideo == trackType_) {
				track.setMediaInformation(new VideoMediaInformation());
			}
			else if (TrackType.kTrackTypeTimecode == trackType_){
				track.setMediaInformation(new BaseMediaInformation());
			}
			track.trackId = movieHeader.nextTrackId++;
			track.dataReferenceList.add(new DataReference());
			trackList.add(track);
			trackIndex = trackList.size() - 1;
		}
		
		return (trackIndex);
	}

	/**
	 * Adds a user data text entry of the form "name - version"; it must be called before close to
	 * be written.
	 */
	public void setSoftwareCreatorInfo(String applicationName, String applicationVersion) {
		udtaList.add(new UserData(AtomType.kAtomTypeCSWR.atomType, applicationName + " - " + applicationVersion));
	}

	/**
	 * Predicts the moov size from the movie header, the user data and the tracks with a positive
	 * duration, the same tracks close writes.
	 */
	private int getMoovSize() {
		int size = 8; // size + type
		size += movieHeader.size();
		
		if (0 < udtaList.size()) {
			size += 8; // udta header
			for (UserData userData : udtaList) {
				size +=userData.size();
			}
		}
		
		for(Track track : trackList) {
			long trackDuration = track.getTrackDuration();
			if (0 < trackDuration) {
				size += track.size();
			}
		}
		
		return size;
	}
	
	/**
	 * Output bytes so far plus the moov that close would append, or 0 when not writing; an
	 * IOException is printed and leaves whatever was summed before it.
	 */
	public long getMovieSize() {
		long moovSize = 0;
		
		if (null != outputStreamChannel) {
			try {
				moovSize = outputStreamChannel.position();
				moovSize += getMoovSize();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return(moovSize);
	}
}
