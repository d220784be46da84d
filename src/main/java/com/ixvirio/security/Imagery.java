package com.ixvirio.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * <p>
 * Provides IO and functions to access PNG images, supporting reading and
 * writing keys into a single PNG image.
 * 
 * <p>
 * 
 * This class can read PNG images with existing secure assets, construct and
 * embed secure assets, and allow client code to request a particular secure
 * asset from an embedding image.
 * 
 * 
 */
public class Imagery {

	/**
	 * Common interface to enforce functions that operate on PNG data structures
	 * and are used internally in the encapsulation of this class.
	 */
	private interface PNGStreamable {

		/**
		 * Reads the data from the stream, populating the respective required
		 * fields as necessary. Will return the number of bytes read, or a value
		 * which indicates the condition of the execution.
		 * 
		 * @param bs
		 *            - Buffered input stream containing a PNG data structure
		 * @return - Number of bytes read, a value of -1 returned indicates that
		 *         an <b>IOException</b> was thrown, a value of -2 indicates
		 *         that the data was not what was expected.
		 * @see IOException
		 */
		public int read(BufferedInputStream bs);

		/**
		 * Writes the data out to a stream in the same fashion as it should be
		 * read ({@link PNGStreamable#read(BufferedInputStream)})
		 * 
		 * @param fbos
		 *            - Buffered stream to write data to
		 */
		public void write(BufferedOutputStream fbos);

	}

	/**
	 * Encapsulates methods and data that provide an efficient manner to handle
	 * PNG chunks of data.
	 * 
	 */
	private class PNGChunk implements PNGStreamable {

		/**
		 * Data structure to handle PNG checksums
		 * 
		 */
		private class PNGCrc implements PNGStreamable {

			// Stores the checksum
			long checksum = -1;
			CRC32 crc = new CRC32();

			public PNGCrc(byte[] type, byte[] data) {
				crc.update(type, 0, 4);
				crc.update(data);
				checksum = crc.getValue();
			}

			public long getCrc() {
				return checksum;
			}

			/**
			 * Checks the validity of an externally provided CRC against the
			 * local CRC
			 * 
			 * @param other
			 *            - crc to compare against
			 * @return true if the CRCs match, false otherwise
			 */
			public boolean isValid(int other) {
				if (other == checksum)
					return true;
				else
					return false;
			}

			/**
			 * Read in a CRC from a PNG image. The checksum will be calculated
			 * if this function is called.
			 */
			@Override
			public int read(BufferedInputStream bs) {
				int retVal = 0;
				byte[] buffer = new byte[4];

				try {
					retVal = bs.read(buffer, 0, buffer.length);

					/*
					 * check to make sure we were able to the read the correct
					 * number of bytes
					 */
					if (retVal != buffer.length) {
						retVal = -2;
					} else {
						/*
						 * Note: do not worry about ensuring these values are
						 * positive or negative
						 */
						long x1 = buffer[3] & 0xFF;
						long x2 = ((long) (buffer[2] & 0xFF) << 8);
						long x3 = ((long) (buffer[1] & 0xFF) << 16);
						long x4 = ((long) (buffer[0] & 0xFF) << 24);
						checksum = x4 + x3 + x2 + x1;
						crc.update((int) checksum);
					}
				} catch (IOException io) {
					retVal = -1;
				}

				return retVal;
			}

			/**
			 * Calculate the CRC using the specified buffer.
			 * 
			 * @param type
			 *            - The PNG chunk type.
			 * @param data
			 *            - The data from the PNG chunk.
			 */
			public void setBuffer(byte[] type, byte[] data) {
				/*
				 * Reset the CRC engine, then add in the data.
				 */
				crc = new CRC32();
				crc.update(type);
				crc.update(data);
				checksum = crc.getValue();
			}

			@Override
			public void write(BufferedOutputStream bos) {
				byte[] buffer = new byte[4];

				try {
					long byte3 = checksum & 0xFF000000;
					byte3 >>= 24;
					long byte2 = (checksum & 0x00FF0000);
					byte2 >>= 16;
					long byte1 = (checksum & 0x0000FF00);
					byte1 >>= 8;
					long byte0 = (checksum & 0x000000FF);
					buffer[0] = (byte) byte3;
					buffer[1] = (byte) byte2;
					buffer[2] = (byte) byte1;
					buffer[3] = (byte) byte0;
					bos.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Holds the data of a PNG chunk.
		 * 
		 */
		private class PNGChunkData implements PNGStreamable {

			// Size of chunk
			private int size = 0;
			// Data contained within chunk
			private byte[] chunk;

			public PNGChunkData(long size) {
				this.size = (int) size;
				chunk = new byte[(int) size];
			}

			/**
			 * Retrieve the chunk data
			 * 
			 * @return the chunk data
			 */
			public byte[] getData() {
				return chunk;
			}

			@Override
			public int read(BufferedInputStream bs) {
				int retVal = 0;
				int offset = 0;
				// Read through the internal buffer as much as possible
				try {
					int bytesRead = bs.read(chunk, 0, size);
					do {
						if (bytesRead > 0) {
							offset += bytesRead;
							// still bytes from file to read
							if (offset < size)
								bytesRead = bs.read(chunk, offset, size - offset);
							else
								bytesRead = 0;
						}
					} while (bytesRead > 0);
					/*
					 * If any exceptions were thrown while reading this data,
					 * then should report that an exception was thrown. However,
					 * if we successfully read in some data, then give that
					 * information back
					 */
					if (offset > 0)
						retVal = offset;
					else
						retVal = bytesRead;
				} catch (IOException io) {
					retVal = -1;
				}

				return retVal;
			}

			public void setData(byte[] data) {
				chunk = data.clone();
				size = data.length;
			}

			@Override
			public void write(BufferedOutputStream bos) {
				try {
					bos.write(chunk);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Holds the length of a PNG chunk to help read and write size
		 */
		private class PNGChunkLength implements PNGStreamable {

			// Buffer to contain and write the data
			private byte[] chunk = new byte[4];
			// Actual size of the chunk listed in the PNG image
			private long length = -1;

			public byte[] getBytes() {
				return chunk;
			}

			public long length() {
				return length;
			}

			@Override
			public int read(BufferedInputStream bs) {
				int retVal = 0;
				// Clear the previous length value
				length = 0;

				/*
				 * Attempt to read in 4 bytes from the input stream. Upon
				 * exception would like to return a negative number and reset
				 * the length value
				 */
				try {
					int i = bs.read(chunk, 0, chunk.length);
					// check to make sure the correct number of bytes were read
					if (i != chunk.length) {
						retVal = -2;
					} else {
						for (i = 0; i < chunk.length; i++) {
							length <<= 8;
							length += (chunk[i] & 0xFF);
						}
						retVal = (int) length;
					}
				} catch (IOException io) {
					retVal = -1;
					length = -1;
				}

				return retVal;
			}

			/**
			 * Set the length of the PNG chunk. The internal buffer is populated
			 * with the associated data and can be used to write to an image
			 * file.
			 * 
			 * @param l
			 *            - size of the chunk.
			 */
			public void setLength(int l) {
				length = l;
				long byte3 = length & 0xFF000000;
				byte3 >>= 24;
				chunk[0] = (byte) byte3;
				long byte2 = (length & 0x00FF0000);
				byte2 >>= 16;
				chunk[1] = (byte) byte2;
				long byte1 = (length & 0x0000FF00);
				byte1 >>= 8;
				chunk[2] = (byte) byte1;
				long byte0 = length & 0x000000FF;
				chunk[3] = (byte) byte0;
			}

			@Override
			public void write(BufferedOutputStream bos) {
				try {
					bos.write(chunk);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private class PNGChunkType implements PNGStreamable {
			private byte[] chunk = new byte[4];

			/**
			 * @return the name
			 */
			String getName() {
				char c1 = (char) chunk[0];
				char c2 = (char) chunk[1];
				char c3 = (char) chunk[2];
				char c4 = (char) chunk[3];

				String typeStr = "" + c1 + c2 + c3 + c4;
				return typeStr;
			}

			boolean isAncillary() {
				boolean isAncillary = false;
				if ((chunk[0] & 0x20) == 0x20)
					isAncillary = true;
				return isAncillary;
			}

			/**
			 * @return the isPrivate
			 */
			boolean isPrivate() {
				boolean isPrivate = false;
				if ((chunk[1] & 0x20) == 0x20)
					isPrivate = true;
				return isPrivate;
			}

			/**
			 * @return the isPrivateKey
			 */
			boolean isPrivateKey() {
				return (isAncillary() && isPrivate() && isSafeToCopy() && getName()
						.compareTo("dsPr") == 0);
			}

			/**
			 * @return the isPublicKey
			 */
			boolean isPublicKey() {
				return (isAncillary() && isPrivate() && isSafeToCopy() && getName()
						.compareTo("dsPu") == 0);
			}

			/**
			 * @return the isReserved
			 */
			boolean isReserved() {
				boolean isReserved = false;
				if ((chunk[2] & 0x20) == 0x20)
					isReserved = true;
				return isReserved;
			}

			/**
			 * @return the isSafeToCopy
			 */
			boolean isSafeToCopy() {
				boolean isSafeToCopy = false;
				if ((chunk[3] & 0x20) == 0x20)
					isSafeToCopy = true;
				return isSafeToCopy;
			}

			@Override
			public int read(BufferedInputStream bs) {
				int i = -1;

				try {
					i = bs.read(chunk, 0, chunk.length);
					if (i != chunk.length) {
						i = -2;
					}
				} catch (IOException e) {

				}

				return i;
			}

			/**
			 * @param name
			 *            the name to set
			 */
			void setName(String name) {
				if (name.length() == 4) {
					chunk[0] = (byte) name.charAt(0);
					chunk[1] = (byte) name.charAt(1);
					chunk[2] = (byte) name.charAt(2);
					chunk[3] = (byte) name.charAt(3);
				}
			}

			@Override
			public void write(BufferedOutputStream bos) {
				try {
					bos.write(chunk);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		PNGCrc digest;
		PNGChunkType type;
		PNGChunkData data;
		PNGChunkLength length;

		public int createFrom(DSPrivateKey privateKey) {
			type = new PNGChunkType();
			type.setName("dsPr");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(privateKey);
				byte[] buffer = bos.toByteArray();
				data = new PNGChunkData(buffer.length);
				data.setData(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			length = new PNGChunkLength();
			length.setLength(data.getData().length);
			digest = new PNGCrc(length.getBytes(), data.getData());
			return 0;
		}

		public int createFrom(DSPublicKey publicKey) {
			type = new PNGChunkType();
			type.setName("dsPu");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(publicKey);
				byte[] buffer = bos.toByteArray();
				data = new PNGChunkData(buffer.length);
				data.setData(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			length = new PNGChunkLength();
			length.setLength(data.getData().length);
			digest = new PNGCrc(length.getBytes(), data.getData());
			return 0;
		}

		@Override
		public int read(BufferedInputStream bs) {
			int numBytesRead = -1;
			// Get length of chunk
			length = new PNGChunkLength();
			numBytesRead = length.read(bs);
			if (numBytesRead < 0)
				return -1;
			// Get chunk type
			type = new PNGChunkType();
			numBytesRead = type.read(bs);
			if (numBytesRead < 0)
				return -1;
			// Populate data
			if (type.getName().equalsIgnoreCase("dspu")) {
			}
			data = new PNGChunkData(length.length());
			numBytesRead = data.read(bs);
			if (numBytesRead < 0)
				return -1;
			// Generate CRC and read the CRC from file
			digest = new PNGCrc(type.chunk, data.getData());
			numBytesRead = digest.read(bs);
			if (numBytesRead < 0)
				return -1;
			digest.getCrc();
			numBytesRead = data.size;
			return numBytesRead;
		}

		@Override
		public void write(BufferedOutputStream bos) {
			// Write length of chunk to file
			type.getName();
			length.write(bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Write type of chunk to file
			type.write(bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Write chunk data to file
			data.write(bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Generate CRC to write to file
			PNGCrc crc = new PNGCrc(type.chunk, data.getData());
			// Write CRC to file
			crc.write(bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Defines the expected signature of a given PNG image. Used when reading
	 * data, identifying in the PNG images, and writing out new PNG images.
	 * 
	 */
	private class PNGSignature implements PNGStreamable {

		private byte[] signature = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47,
				0x0D, 0x0A, 0x1A, 0x0A };

		public PNGSignature() {
		}

		@Override
		public int read(BufferedInputStream bs) {
			int retVal = 0;

			byte[] pngSignature = new byte[8];
			try {
				retVal = bs.read(pngSignature, 0, pngSignature.length);
				for (int i = 0; i < pngSignature.length; i++) {
					if (signature[i] != pngSignature[i]) {
						retVal = -2 - i;
						break;
					}
				}
			} catch (IOException e) {
				retVal = -1;
			}

			return retVal;
		}

		@Override
		public void write(BufferedOutputStream bos) {
			try {
				bos.write(signature);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private PNGSignature signature = null;
	private ArrayList<PNGChunk> data = new ArrayList<PNGChunk>();

	/**
	 * Searches the internal chunks to find a PNG chunk with the name specified
	 * by the internal PNG specifications. If found, the data of that chunk is
	 * returned. If not, <b>null</b> is returned.
	 * 
	 * @return {@link DSPrivateKey}
	 * @see DSPrivateKey
	 */
	public DSPrivateKey extractPrivateKey() {
		DSPrivateKey privKey = null;

		Iterator<PNGChunk> i = data.iterator();
		while (i.hasNext()) {
			PNGChunk c = i.next();
			if (c.type.getName().equalsIgnoreCase("DSPr")) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						c.data.getData());
				try {
					ObjectInputStream ois = new ObjectInputStream(bais);
					privKey = (DSPrivateKey) ois.readObject();
					break;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

		}

		return privKey;
	}

	/**
	 * Searches the internal chunks to find a PNG chunk with the name specified
	 * by the internal PNG specifications. If found, the data of that chunk is
	 * returned. If not, <b>null</b> is returned.
	 * 
	 * @return {@link DSPublicKey}
	 * @see DSPublicKey
	 */
	public DSPublicKey extractPublicKey() {
		DSPublicKey pubKey = null;

		Iterator<PNGChunk> i = data.iterator();
		while (i.hasNext()) {
			PNGChunk c = i.next();
			if (c.type.getName().equalsIgnoreCase("DSPU")) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						c.data.getData());
				try {
					ObjectInputStream ois = new ObjectInputStream(bais);
					pubKey = (DSPublicKey) ois.readObject();
					break;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

		}

		return pubKey;
	}

	public void insertKey(DSPrivateKey privateKey) {
		PNGChunk ck = new PNGChunk();
		ck.createFrom(privateKey);
		data.add(ck);
	}

	public void insertKey(DSPublicKey publicKey) {
		PNGChunk ck = new PNGChunk();
		ck.createFrom(publicKey);
		data.add(ck);
	}

	/**
	 * Open and read the contents of a PNG image.
	 * 
	 * @param is
	 *            {@link InputStream}
	 * @see InputStream
	 */
	public void open(InputStream is) {
		FileInputStream fis = null;

		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(is);
			signature = new PNGSignature();
			signature.read(bis);
			PNGChunk chunk = new PNGChunk();
			while (chunk.read(bis) >= 0) {
				data.add(chunk);

				chunk = new PNGChunk();
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Open and read the contents of a PNG image.
	 * 
	 * @param filename
	 *            {@link String}
	 */
	public void open(String filename) {
		FileInputStream fis = null;

		BufferedInputStream bis = null;

		try {
			fis = new FileInputStream(new File(filename));
			bis = new BufferedInputStream(fis);
			signature = new PNGSignature();
			signature.read(bis);
			PNGChunk chunk = new PNGChunk();
			while (chunk.read(bis) >= 0) {
				data.add(chunk);

				chunk = new PNGChunk();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Write out the internal contents contained within this object to the
	 * provided file destination
	 * 
	 * @param filename
	 *            - {@link String}
	 */
	public void write(String filename) {
		FileOutputStream fos = null;

		BufferedOutputStream bos = null;

		try {
			fos = new FileOutputStream(new File(filename));
			bos = new BufferedOutputStream(fos);
			signature.write(bos);
			Iterator<PNGChunk> i = data.iterator();
			PNGChunk chunk = null;
			while (i.hasNext()) {
				chunk = i.next();
				chunk.write(bos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
