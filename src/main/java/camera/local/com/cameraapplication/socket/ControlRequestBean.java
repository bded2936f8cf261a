/*
 * Builds fixed 84-byte control packets for a socket link from a command code and integer
 * parameters. The constructors fill either the single-byte header fields (param0, param1, state)
 * or slots of the 20-int paramn array. The caller then picks toWire or toWireRecord to turn the
 * packet into bytes. toWire writes the full header followed by all 80 parameter bytes.
 * toWireRecord writes the command followed by three zero bytes and then only paramn[0] to
 * paramn[3], leaving the remaining bytes zero.
 */
package camera.local.com.cameraapplication.socket;

import camera.local.com.cameraapplication.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlRequestBean {
    private char cmds;
    private int cmd;
    private int param0;
    private int param1;
    public int recordFormat;
    public int frameCount;

    /**
     * Puts param0 into paramn[0] rather than the param0 field, so toWire would send 0 as the
     * second header byte; the value reaches the wire in the first parameter slot.
     */
    public ControlRequestBean(int cmd, int param0, int recordFormat) {
        this.cmd = cmd;
        this.recordFormat = recordFormat;
        paramn = new int[20];
        this.paramn[0] = param0;
    }

    private int state;

    /**
     * Integer parameters written after the 4-byte header, 4 bytes each, big-endian.
     */
    private int[] paramn;

    public ControlRequestBean(int cmd, int param0, int param1, int state) {
        this.cmd = cmd;
        this.param0 = param0;
        this.param1 = param1;
        paramn = new int[20];
        this.state = state;
    }

    /**
     * The length and checksum travel as the first two big-endian ints after the 4-byte header in
     * toWire.
     */
    public ControlRequestBean(int cmd, int param0, int state, int length, int checkSum) {
        this.cmd = cmd;
        this.param0 = param0;
        this.state = state;
        paramn = new int[20];
        this.paramn[0] = length;
        this.paramn[1] = checkSum;
    }

    /**
     * All four values land in the slots that toWireRecord sends; param_3 is also kept as
     * frameCount.
     */
    public ControlRequestBean(int cmd, int param_0, int param_1, int param_2, int param_3, int recordFormat) {
        this.cmd = cmd;
        this.recordFormat = recordFormat;
        paramn = new int[20];
        this.paramn[0] = param_0;
        this.paramn[1] = param_1;
        this.paramn[2] = param_2;
        this.paramn[3] = param_3;
        this.frameCount = param_3;
    }

    private int param2 = -1;
    private int param3 = -1;

    public ControlRequestBean(int cmd, int param0, int param1, int param2, int param3, boolean isRecord) {
        this.cmd = cmd;
        this.param0 = param0;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        paramn = new int[20];
    }

    public byte[] toWireRecord() throws IOException {
      // 84 is 4 header bytes plus 80 parameter bytes; this method fills only the first 20 bytes,
      // and the rest stay zero.
      byte[] arrayData = new byte[84];

      byte[] cmdData;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
          dos.writeByte(cmd);    //Cmd 1byte
          dos.writeByte(0);      //0
          dos.writeByte(0); //0
          dos.writeByte(0);   //0
      } catch (IOException e) {
          e.printStackTrace();
      }
      cmdData = baos.toByteArray();


      int i;
      for (i = 0; i < cmdData.length; i++) {
          arrayData[i] = cmdData[i];
      }


      // Only the first four parameters are sent
      byte[] intData = new byte[16];
      byte[] temp0 = Utils.intToBytes(paramn[0]);
      for (i = 0; i < 4; i++) {
          intData[i] = temp0[i];
      }
      temp0 = Utils.intToBytes(paramn[1]);
      for (i = 0; i < 4; i++) {
          intData[i + 4] = temp0[i];
      }
      temp0 = Utils.intToBytes(paramn[2]);
      for (i = 0; i < 4; i++) {
          intData[i + 8] = temp0[i];
      }
      temp0 = Utils.intToBytes(paramn[3]);
      for (i = 0; i < 4; i++) {
          intData[i + 12] = temp0[i];
      }

      for (i = 0; i < intData.length; i++) {
          arrayData[cmdData.length + i] = intData[i];
      }
      return arrayData;
  }

    public byte[] toWire() throws IOException {
        byte[] arrayData = new byte[84];
        byte[] cmdData;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Header: cmd, param0, param1, state, one byte each
            dos.writeByte(cmd);
            // writeByte keeps only the low 8 bits, so a value of 0x1A5 goes out as 0xA5.
            dos.writeByte(param0);
            dos.writeByte(param1);
            dos.writeByte(state);
        } catch (IOException e) {
            e.printStackTrace();
        }
        cmdData = baos.toByteArray();
        // paramn must have at most 20 entries to fit into the 84-byte buffer; a shorter array
        // leaves trailing zero bytes.
        byte[] intData = intToBytes(paramn);
        for (int i = 0; i < cmdData.length; i++) {
            arrayData[i] = cmdData[i];
        }
        for (int i = 0; i < intData.length; i++) {
            arrayData[cmdData.length + i] = intData[i];
        }
        return arrayData;
    }


    /**
     * 将int[]转化为byte[]方法
     *
     * @param n ints to convert
     * @return byte[]
     */
    private byte[] intToBytes(int[] n) {
        byte[] byteArray = new byte[n.length * 4];
        for (int i = 0; i < n.length; i++) {
            int value = n[i];
            for (int k = 0; k < 4; k++) {
                // Big-endian order: k=0 shifts by 24 to take the high byte, so 0x01020304 becomes
                // 01 02 03 04, and the cast drops the higher bits.
                byteArray[i * 4 + k] = (byte) (value >> (3 - k) * 8);
            }
        }
        return byteArray;
    }

    public char getCmds() {
        return cmds;
    }

    public void setCmds(char cmds) {
        this.cmds = cmds;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getParam0() {
        return param0;
    }

    public void setParam0(int param0) {
        this.param0 = param0;
    }

    public int getParam1() {
        return param1;
    }

    public void setParam1(int param1) {
        this.param1 = param1;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Returns the live array, so edits made through it change what toWire and toWireRecord send.
     */
    public int[] getParamn() {
        return paramn;
    }

    /**
     * The new array replaces the one both methods serialize; toWireRecord reads indexes 0 to 3, so
     * it needs at least 4 entries.
     */
    public void setParamn(int[] paramn) {
        this.paramn = paramn;
    }

}
