/*
 * Builds framed byte messages: an 8-byte head, a 2-byte payload length, the payload, one XOR check
 * byte over the payload only, and a 0x7f trailer, so a frame is the payload length plus 12 bytes.
 * The three Create_ methods differ only in the type byte and, for 0x02, in how the payload is
 * made. DataID comes from CreateDataID.
 */
package com.android.uuzocar;

import com.cynoria.uuzodll.Common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ByteCls 
{	
	private static int _DataID=0;
	static int CreateDataID()
	{
		// Shared counter: the first call returns 1, then it counts up to 255 and wraps to 0, so
		// values always fit the one byte the head stores.
		_DataID++;if(_DataID>0xff) _DataID=0;return _DataID;
	}
	/**
	 * Head layout: 0x7e 0x5e, type, bytes 4-7 of Common.LongToBytes(UserID), and DataID
	 * truncated to one byte.
	 */
	private static byte[] CreateDataHead(byte type,long UserID,int DataID)//8个字节
   	{
		byte[] data=new byte[8];
		data[0]=0x7e; data[1]=0x5e; data[2]=type;
   		byte[] tmpUserID=Common.LongToBytes(UserID);
   		data[3]=tmpUserID[4]; data[4]=tmpUserID[5]; data[5]=tmpUserID[6]; data[6]=tmpUserID[7];
   		data[7]=(byte)DataID;
   		return data;
   	}

   	static byte[] Create_0x02(long UserID,int DataID,String Mac)
   	{
   		// Any exception, such as a null Mac, yields an empty array instead of a frame.
   		try
   		{
	   	    List<Byte> Datas= new ArrayList<>();
   			byte[] head=CreateDataHead((byte)0x02,UserID,DataID);
			for(byte b:head) Datas.add(b);
			List<Byte> data=new ArrayList<>();
			// The payload is the MAC string as ASCII plus two zero bytes; for example, a
			// 17-character MAC gives 19 bytes and a 31-byte frame. Characters outside ASCII become
			// '?'.
			for(byte b: Mac.getBytes(StandardCharsets.US_ASCII)) data.add(b);
			data.add((byte)0x00);data.add((byte)0x00);

			byte[] bytes= Common.ListToBytes(data);
			// The length is cast to short, so payloads over 32767 bytes wrap to a negative value
			// (40000 becomes -25536).
			byte[] iLen= Common.ShortToBytes((short)bytes.length);//2
			Datas.add(iLen[0]);Datas.add(iLen[1]);
			for(byte k : bytes) Datas.add(k);
			byte xor=Common.FunXor(bytes); Datas.add(xor);
			byte bottom=CreateDataBottom(); Datas.add(bottom);

   			return Common.ListToBytes(Datas);
   		}
  		catch (Exception ex) { return new byte[] {};}
   	}
    static byte[] Create_0x12(long UserID,int DataID,List<Byte> data)
    {
        try
        {
            List<Byte> Datas= new ArrayList<Byte>();
            byte[] head=CreateDataHead((byte)0x12,UserID,DataID);
            for(byte b:head) Datas.add(b);

            // Same framing as Create_0x02, with type 0x12 and the caller's bytes sent unchanged;
            // an exception yields an empty array.
            byte[] bytes= Common.ListToBytes(data);
            byte[] iLen= Common.ShortToBytes((short)bytes.length);//2
            Datas.add(iLen[0]);Datas.add(iLen[1]);
            for(byte k : bytes) Datas.add(k);
            byte xor=Common.FunXor(bytes); Datas.add(xor);
            byte bottom=CreateDataBottom(); Datas.add(bottom);

            return Common.ListToBytes(Datas);
        }
        catch (Exception ex) { return new byte[] {};}
    }

	public static byte[] Create_0x03(long UserID, int DataID, List<Byte> data) {
		try {
			List<Byte> Datas = new ArrayList<Byte>();
			byte[] head = CreateDataHead((byte) 0x03, UserID, DataID);
			for (byte b : head) Datas.add(b);

			byte[] bytes = Common.ListToBytes(data);
			byte[] iLen = Common.ShortToBytes((short) bytes.length);//2
			Datas.add(iLen[0]);
			Datas.add(iLen[1]);
			for (byte k : bytes) Datas.add(k);
			byte xor = Common.FunXor(bytes);
			Datas.add(xor);
			byte bottom = CreateDataBottom();
			Datas.add(bottom);

			return Common.ListToBytes(Datas);
		} catch (Exception ex) {
			return new byte[]{};
		}
	}

	private static byte CreateDataBottom()
   	{
   		return (byte)0x7f;
   	}
}
