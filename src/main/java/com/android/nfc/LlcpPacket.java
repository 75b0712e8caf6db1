package com.android.nfc;

/**
 * Class representing a LlcpPacket received by the remote device
 */
public class LlcpPacket {

   /**
    * returns the remote SAP associated with the LlcpPacket object
    * @return  int
    */
   public int getRemoteSap() {
     return mRemoteSap;
   }

   /**
    * returns the Data Buffer associated with the LlcpPacket object
    * @return  byte[]
    */
   public byte[] getDataBuffer() {
     // Returns the stored array itself, so changes made by the caller are seen by this packet.
     return mDataBuffer;
   }
   /**
    * Remote SAP Value
    */
   private int mRemoteSap;
   /**
    * Data Buffer Value
    */
   private byte[] mDataBuffer;
};
