/*
 * Parses a RIFF (little-endian) or RIFX (big-endian) WAVE file into a tree of Chunk objects that
 * keep each chunk's four-byte ID, size and payload offset rather than the payload. Chunk.parse
 * walks sibling chunks within a byte budget, recursing into LIST chunks and seeking past every
 * other one. open then reads the fmt chunk into a SoundInfo and derives the sample-frame count
 * from the data chunk's size. readSound needs open to have set RIFFChunk and soundInfo; it opens a
 * stream on the template's first file once, keeps it, and seeks into the data chunk to read whole
 * sample frames.
 */
package com.obvozo.frameData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class FileTypeWAV
{
	/**
	 * inputStream stays null until the first readSound, which opens it and reuses it afterwards.
	 */
	protected FileInputStream inputStream;
	protected FileChannel     inputStreamChannel;
	protected FileOutputStream outputStream;
	protected FileChannel     outputStreamChannel;

	protected SoundInfo       soundInfo;
	protected FilenameTemplate filenameTemplate;
	/**
	 * Number of sample frames (one sample per channel) in the data chunk; stays 0 unless open
	 * finds a PCM fmt and a data chunk.
	 */
	private long sampleCount;
	
	/**
	 * One chunk header plus its position, and for the root and LIST chunks, the child chunks found
	 * by parse.
	 */
	class Chunk
	{
		private int id;
		private long size;
		private int type;
		/**
		 * File position just past the chunk's 8-byte ID and size, where its payload (for LIST, its
		 * type field) begins.
		 */
		private long dataOffset;
		private ArrayList<Chunk> subchunkList;
		private Boolean bigEndian = false;
		
		Chunk(int theID, long theSize, long theOffset, Boolean theEndian)
		{
			id         = theID;
			size       = theSize;
			dataOffset = theOffset;
			bigEndian  = theEndian;
		}
		
		int getID()
		{
			return id;
		}
		
		long size()
		{
			return size;
		}
		
		void setType(int chunkType)
		{
			type = chunkType;
		}
		
		int getType()
		{
			return type;
		}
		
		long getDataOffset()
		{
			return dataOffset;
		}
		
		Boolean isBigEndian()
		{
			return bigEndian;
		}
		
		/**
		 * Reads headers from the shared stream in this chunk's byte order, spending parentSize
		 * bytes, and leaves the stream at the end of that budget or where an error stopped it.
		 */
		void parse(FileInputStream file, FileChannel fileChannel, long parentSize)
		{
			byte[] buffer = new byte[4];
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(bigEndian==false ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			
			long remainingBytes = parentSize;
			// Any IOException ends parsing quietly, keeping the children already added.
			try
			{
				Boolean done = false;
				while(!done)
				{
					// A header needs 8 bytes, so parsing continues only while more than 8 remain.
					if(8 < remainingBytes)
					{
						file.read(buffer);
						int chunkID = bb.getInt(0);
						file.read(buffer);
						// Masking reads the size as unsigned 32-bit, e.g. 0xFFFFFFFE becomes
						// 4294967294 rather than -2.
						long chunkSize = bb.getInt(0) & 0xffFFffFFl;
						
						// An ID with its top bit set is negative and stops parsing; the masked
						// size is never negative.
						if(0 <= chunkID && 0 <= chunkSize)
						{
							if(chunkSize <= remainingBytes)
							{
								// The offset is taken before any payload is read, so it points at
								// the payload start.
								Chunk newChunk = new Chunk(chunkID, chunkSize, fileChannel.position(), bigEndian);
								switch(chunkID)
								{
									// subchunks
									case 0x5453494C: //LIST
									{
										// A LIST payload begins with a four-byte list type, so its
										// children are parsed with 4 fewer bytes.
										file.read(buffer);
										newChunk.setType(bb.getInt(0));
										newChunk.parse(file, fileChannel, chunkSize-4);
										break;
									}
									default:
									{
										// The stream shares its position with the channel, so
										// seeking here makes the next read start after the skipped
										// payload.
										fileChannel.position(fileChannel.position() + chunkSize);
									}
								}
								
								if(null == subchunkList)
								{
									subchunkList = new ArrayList<Chunk>();
								}
								subchunkList.add(newChunk);

								// Charges header and payload to the budget, e.g. 100 bytes left
								// and a 24-byte chunk leaves 68.
								remainingBytes -= (8 + chunkSize);
								// RIFF pads a chunk of odd size with one byte
								if (1 == (chunkSize & 1) && 0 < remainingBytes)
								{
									fileChannel.position(fileChannel.position() + 1);
									remainingBytes--;
								}
							}
							else
							{
								// A chunk larger than the budget ends parsing after the rest of
								// the budget is skipped.
								System.out.println("invalid chunk size: " + chunkSize + " remaining bytes: " + remainingBytes);
								fileChannel.position(fileChannel.position() + remainingBytes);
								done = true;
							}
						}
						else
						{
							done = true;
						}
					}
					else
					{
						// Skips up to 8 trailing bytes too short for a header so the position ends
						// at the budget's end.
						fileChannel.position(fileChannel.position() + remainingBytes);
						done = true;
					}
				}
			}
			catch(IOException ex)
			{
			}
		}
		
		/**
		 * Searches direct children only, returning the first with a matching ID, or null when none
		 * matches.
		 */
		public Chunk getChunk(int type)
		{
			Chunk foundChunk = null;
			
			for(Chunk c : subchunkList)
			{
				if(c.getID() == type)
				{
					foundChunk = c;
					break;
				}
			}
			
			return foundChunk;
		}
		
		/**
		 * Reads the whole payload into a new array, throwing when it would run past the file end
		 * or exceed an int-sized array, and returns null if either stream is null.
		 */
		public byte[] getData(FileInputStream inputStream, FileChannel inputStreamChannel) throws IOException
		{
			byte[] data = null;
			
			if(null != inputStream && null != inputStreamChannel)
			{
				long available = inputStreamChannel.size() - dataOffset;
				if(size > available || size > Integer.MAX_VALUE)
				{
					throw new IOException("chunk size " + size + " exceeds available data " + available);
				}
				data = new byte[(int) size];
				// Moving the channel moves the stream, so the read starts at the payload.
				inputStreamChannel.position(dataOffset);
				inputStream.read(data);
			}
			
			return data;
		}
		
		/**
		 * Prints ID bytes from lowest to highest, which follows file order for IDs read
		 * little-endian.
		 */
		public String toString()
		{
			String retString = "ID(";
			retString += (char) ((id >>>  0) & 0xFF);
			retString += (char) ((id >>>  8) & 0xFF);
			retString += (char) ((id >>> 16) & 0xFF);
			retString += (char) ((id >>> 24) & 0xFF);
			retString += ")";
			retString += ",size(" + size + ")";
			retString += ",type(";

			// Chunks other than the root and LIST keep type 0 and print as none.
			if(0 < type)
			{
				retString += (char) ((type >>>  0) & 0xFF);
				retString += (char) ((type >>>  8) & 0xFF);
				retString += (char) ((type >>> 16) & 0xFF);
				retString += (char) ((type >>> 24) & 0xFF);
			}
			else
			{
				retString += "none";
			}
			retString += ")";
			
			if(null != subchunkList)
			{
				retString += "[";
				for(Chunk c : subchunkList)
				{
					retString += "\n " + c.toString();
				}
				retString += "\n]";
			}
			
			return retString;
		}
	}
	
	/**
	 * Root chunk; stays null when the file starts with neither RIFF nor RIFX.
	 */
	Chunk RIFFChunk;
	
	public void open(String fileName) throws IOException
	{
		FileInputStream file = new FileInputStream(fileName);
		FileChannel     fileChannel = file.getChannel();
		filenameTemplate = new FilenameTemplate(fileName);
		byte[] buffer = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		file.read(buffer);
		int chunkID = bb.getInt(0);
		file.read(buffer);
		// Root size is masked to an unsigned 32-bit value, like every child size.
		long chunkSize = bb.getInt(0) & 0xffFFffFFl;
				
		// The first four bytes are read little-endian, which is why RIFF and RIFX are matched with
		// these constants.
		if(chunkID == 0x46464952) // little endian RIFF
		{
			RIFFChunk = new Chunk(chunkID, chunkSize, fileChannel.position(), false);

			file.read(buffer);
			// Absolute getInt(0) left position at 0, so this relative read takes the four type
			// bytes just read.
			RIFFChunk.setType(bb.getInt());
			
			// The budget is the root size minus the 4-byte form type already consumed.
			RIFFChunk.parse(file, fileChannel, RIFFChunk.size()-4);
		}
		else if(chunkID == 0x58504652) // big endian RIFX
		{
			RIFFChunk = new Chunk(chunkID, chunkSize, fileChannel.position(), true);

			file.read(buffer);
			RIFFChunk.setType(bb.getInt());
			
			RIFFChunk.parse(file, fileChannel, RIFFChunk.size()-4);
		}
		else
		{
			System.out.println("unknown file type");
		}
		
		if((null != RIFFChunk) && (RIFFChunk.getType() == 0x45564157)) // WAVE
		{
			Chunk fmtChunk = RIFFChunk.getChunk(0x20746d66); // fmt
			if(null != fmtChunk)
			{
				// fmt fields follow in order: format tag, channels, sample rate, byte rate, block
				// size and bits per sample.
				byte[] fmtData = fmtChunk.getData(file, fileChannel);
				bb = ByteBuffer.wrap(fmtData);
				bb.order(fmtChunk.isBigEndian()==false ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
				// Masked to unsigned 16-bit so that 0xfffe compares as 65534, not -2.
				int audioFormat = bb.getShort() & 0xFFFF;
				short numberOfChannels = bb.getShort();
				int sampleRate = bb.getInt();
				int byterate = bb.getInt();
				short bytesPerBlock = bb.getShort();
				short bitsPerSample = bb.getShort();
				
				switch(audioFormat)
				{
					case 0x0001: // PCM
					case 0xfffe: // PCM, but subtype in dataChunk
					{
						soundInfo = new SoundInfo(sampleRate, numberOfChannels, bitsPerSample, fmtChunk.isBigEndian()==false ? SoundInfo.eDataFormatType.kDataFormatTypeSOWT : SoundInfo.eDataFormatType.kDataFormatTypeTWOS);
						Chunk dataChunk = RIFFChunk.getChunk(0x61746164); // data
						if(null != dataChunk)
						{
							// Bytes per sample frame is channels times bits shifted right 3, since
							// * binds before >>>; e.g. 2 * 16 >>> 3 = 4, so 1764000 bytes give
							// 441000 frames.
							sampleCount = dataChunk.size / (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
						}
						break;
					}				
					
					// known but unsupported formats are ignored silently
					case 0x0003: // IEEE Float
					case 0x0006: // A law
					case 0x0007: // u Law
					{
						break;
					}
					default:
					{
						System.out.println("unknown audio format: " + audioFormat);
					}
				}
			}
		}
		else
		{
			System.out.println("not a WAV file");
		}
	}
	
	public SoundInfo getSoundInfo()
	{
		return soundInfo;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	/**
	 * inSample is a sample-frame index and sampleCount a number of frames; returns null when no
	 * data chunk was found.
	 */
	public SoundBuffer readSound(long inSample, int sampleCount) throws IOException
	{
		SoundBuffer dataSound = null;
		
		Chunk dataChunk = RIFFChunk.getChunk(0x61746164); // data
		if(null != dataChunk)
		{
			// Bytes requested, e.g. 1024 frames of 2-channel 16-bit audio is 4096 bytes.
			int dataSize = sampleCount * (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
			byte[] data = new byte[dataSize];
			// Turns the frame index into a byte offset within the data payload.
			inSample *= (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
			
			// The stream is opened on the template's first file only once and kept for later
			// calls.
			if(null == inputStream)
			{
				String inFileName = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex());
				inputStream = new FileInputStream(inFileName);
				inputStreamChannel = inputStream.getChannel();
			}
			inputStreamChannel.position(dataChunk.getDataOffset() + inSample);
			// read returns the bytes actually read, or -1 at end of file.
			int size = inputStream.read(data);
			
			if(-1 < size)
			{
				// Counts only whole frames read, e.g. 4098 bytes at 4 per frame gives 1024.
				sampleCount = size / (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
			}
			else
			{
				sampleCount = 0;
			}
			dataSound = SoundBuffer.createSoundBuffer(soundInfo, data, sampleCount);
		}
		return dataSound;
	}
	
	public void create(String fileName) throws IOException
	{
		
	}
	
	public void setSoundInfo(SoundInfo theSoundInfo)
	{
		soundInfo = theSoundInfo;
	}
	
	public void writeSound(FrameBuffer srcFrameBuffer) throws IOException
	{
		
	}
}
