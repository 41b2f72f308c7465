/*
 * Fixed-size byte buffer with big-endian int and short accessors at absolute offsets.
 * NetworkClient frames it, and handlers read fields at the offsets their protocol uses.
 */
package unnamed;

/** A packet: big-endian fields at byte offsets, the type at 0 and the length of what follows the 8-byte header at 4. */
public final class Packet
{
	public byte[] data;

	public Packet( int size )
	{
		data = new byte[size];
	}

	public final int readInt( int offset )
	{
		// Only the top byte keeps its sign, so the sign lands in bit 31: the bytes FF FF FF FE
		// read as -2.
		return ( data[offset] << 24 ) | ( ( data[offset + 1] & 0xFF ) << 16 ) | ( ( data[offset + 2] & 0xFF ) << 8 ) | ( data[offset + 3] & 0xFF );
	}

	public final short readShort( int offset )
	{
		// The cast drops the sign-extended upper bits, so the bytes FF FE read as -2.
		return (short) ( ( data[offset] << 8 ) | ( data[offset + 1] & 0xFF ) );
	}

	public final byte readByte( int offset )
	{
		return data[offset];
	}

	public final void readBytes( int offset, byte[] buffer, int length )
	{
		System.arraycopy( data, offset, buffer, 0, length );
	}

	public final byte[] readBytes( int offset, int length )
	{
		byte[] buffer = new byte[length];
		readBytes( offset, buffer, length );
		return buffer;
	}

	/// Text of the field of length bytes at offset, up to its first zero byte.
	public final String readString( int offset, int length )
	{
		return AppUtil.decodeText( data, offset, length );
	}

	public final void writeInt( int offset, int value )
	{
		// Each cast keeps the low 8 bits of its shift, which makes this the inverse of readInt.
		data[offset] = (byte) ( value >> 24 );
		data[offset + 1] = (byte) ( value >> 16 );
		data[offset + 2] = (byte) ( value >> 8 );
		data[offset + 3] = (byte) value;
	}

	public final void writeShort( int offset, short value )
	{
		data[offset] = (byte) ( value >> 8 );
		data[offset + 1] = (byte) value;
	}

	public final void writeBytes( int offset, byte[] buffer, int length )
	{
		System.arraycopy( buffer, 0, data, offset, length );
	}
}
