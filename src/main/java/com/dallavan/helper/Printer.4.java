package com.dallavan.helper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Collects print items in the shared elements queue and turns them into packets, each line or
 * payload prefixed by its type byte. All logging is gated by the static help flag.
 */
public class Printer {

  private static final String TEST_PRINT = "TEST_PRINT";
  private static final String BARCODE_PRINT = "BARCODE_PRINT";
  private static final String IDENTIFY_PERIPHERALS = "IDENTIFY_PERIPHERALS";
  private static final String DISCONNECTED = "DISCONNECTED";
  private static final String BATTERY_STATUS = "BATTERY_STATUS";
  byte[] buffer;
  static final String logTag = "RDs-Helper-v0.10 ";
  /**
   * This is volatile so a change made from another thread is seen at the next logging check.
   */
  static volatile boolean help = false;
  private static final byte DEFAULT_FONT = 0x04;
  /**
   * This is static, so every Printer instance reads and clears the same queue.
   */
  private static Vector<PrintItem> elements;
  byte[] auxBuffer;
  private int errorCode = 0;

  /**
   * Active items carry text that is split into lines and chunks. Inactive items carry payload,
   * which is sent as a single entry.
   */
  private class PrintItem {

    public String text;
    public byte type;
    public boolean enabled;
    public byte[] payload = null;
    public boolean active = true;
  }

  /**
   * This builds the same entries and groups as buildPackets but keeps no result. It returns -8
   * only when the queue is empty and 0 otherwise, including after a caught exception.
   */
  private int printAllPackets() {

    if (help) {
      Log.e(logTag + "Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }

    byte[] packete = null;
    int i = 0, j = 0, p = 0, s = 0;

    int ks = elements.size();

    if (elements.isEmpty()) {
      return -8;
    }

    if (help) {
      Log.d(logTag + "Printer", ">>Total Elements: " + ks);
    }

    try {
      ArrayList<byte[]> alistbx = new ArrayList<byte[]>();

      for (i = 0; i < elements.size(); i++) {
        if (help) {
          Log.d(logTag + "Printer", ">>> ");
        }
        PrintItem pitem = elements.get(i);
        byte ft = pitem.type;
        String ftData = pitem.text;

        if (pitem.active) {
          String ftTokens[] = ftData.split("\n", -1);

          boolean fdoubleStrike = pitem.enabled;
          boolean fInvert = isRotatedFont(pitem.type);
          if (help) {
            Log.d(logTag + "Printer", "     >>> Current Font <" + HexString.bufferToHex(new byte[]{ft}) + ">, Orientation rev: " + fInvert);
          }
          if (!fInvert) {
            for (p = 0; p < ftTokens.length; p++) {
              String[] strSpl;

              if (!fdoubleStrike) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }
              for (s = 0; s < strSpl.length; s++) {
                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", ">>> >> > " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", ">>> " + HexString.bufferToHex(packete));
                }

              }

            }
          } else {
            // rotated fonts are emitted bottom-up
            for (p = ftTokens.length - 1; p >= 0; p--) {
              String[] strSpl;

              if (!fdoubleStrike) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }

              for (s = strSpl.length - 1; s >= 0; s--) {

                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", "<<< << < " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", "<<< " + HexString.bufferToHex(packete));
                }

              }
            }
          }
        } else {
          packete = prependByte(ft, pitem.payload);
          alistbx.add(packete);
          if (help) {
            Log.d(logTag + "Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
          }
        }
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }

      byte[][] alistb = new byte[alistbx.size()][];
      for (i = 0; i < alistbx.size(); i++) {
        alistb[i] = alistbx.get(i);
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + i + ">: " + new String(alistb[i], 1, alistb[i].length - 1));
        }

      }

      if (help) {
        Log.e(logTag + "Printer", "--------------------------------------------------------------------");
      }
      int totalLen = 0;
      for (j = 0; j < alistb.length; j++) {
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + j + ">: " + new String(alistb[j], 1, alistb[j].length - 1));
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Len: " + alistb[j].length + " " + HexString.bufferToHex(alistb[j]) + ", " + (j + 1));
        }
        totalLen += alistb[j].length;

      }

      if (help) {
        Log.d(logTag + "Printer", "Total Len: " + totalLen);
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }
      int maxStQ = 4;

      if (alistb.length <= maxStQ) {
        ByteBuffer bxb2 = new ByteBuffer();
        for (byte[] xxb : alistb) {
          bxb2.appendBytes(xxb);
        }
        byte[] pJsnS = bxb2.getBuffer();
        byte[] base64Msg = packText(pJsnS);
        if (help) {
          Log.d(logTag + "Printer", ">>>>>>>>>> " + HexString.bufferToHex(base64Msg));
        }

        return 0;
      }

      if (help) {
        Log.d(logTag + "Printer", ":::>>> Multiple Packets: " + alistb.length + " Total Length: " + totalLen);
      }
      int q = alistb.length / maxStQ;
      int r = alistb.length % maxStQ;

      int word = q;
      if (r > 0) {
        word += 1;
      }
      if (help) {
        Log.d(logTag + "Printer", ":::>>> q:" + q + ", r:" + r + ", lim:" + word);
      }

      // lines are grouped into packets of at most maxStQ entries
      byte[][] bx = new byte[word][];
      int k = 0;
      int s3 = 0;

      ByteBuffer bxb = new ByteBuffer();
      bxb.appendBytes(alistb[0]);
      int totalLenz = 0;
      String stringlog = "";
      String stringlog2 = "";
      for (k = 0; k < alistb.length; k++) {

        if (k == 0) {
          continue;
        }
        stringlog += String.format(" i:%3d", k);
        if (((k % maxStQ) == 0)) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);
          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }

          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

        bxb.appendBytes(alistb[k]);

        if (k == alistb.length - 1) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);

          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }
          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

      }
      if (s3 == word) {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Total Now: " + totalLenz);
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing looks ok....! " + s3);
        }
      } else {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing NOT ok....! " + s3);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * Returns one packed message per group of at most four entries. It returns null and sets
   * errorCode to -8 when the queue is empty or any step throws.
   */
  private byte[][] buildPackets() {

    byte[] packete = null;

    if (help) {
      Log.e(logTag + "Printer", ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
    }

    int i = 0, j = 0, p = 0, s = 0;

    int ks = elements.size();

    if (elements.isEmpty()) {
      if (help) {
        Log.d(logTag + "Printer", "PR_NO_DATA");
      }
      errorCode = -8;
      return null;
    }

    if (help) {
      Log.d(logTag + "Printer", ">>Total Elements: " + ks);
    }

    try {
      ArrayList<byte[]> alistbx = new ArrayList<byte[]>();

      for (i = 0; i < elements.size(); i++) {
        if (help) {
          Log.d(logTag + "Printer", ">>> ");
        }
        PrintItem pitem = elements.get(i);
        byte ft = pitem.type;
        String ftData = pitem.text;

        if (pitem.active) {
          // Limit -1 keeps trailing empty strings, so "a\n" yields two lines and the trailing
          // newline still reaches splitText as an empty line.
          String ftTokens[] = ftData.split("\n", -1);

          boolean fdoubleStrike = pitem.enabled;
          boolean fInvert = isRotatedFont(pitem.type);
          if (help) {
            Log.d(logTag + "Printer", "     >>> Current Font <" + HexString.bufferToHex(new byte[]{ft}) + ">, Orientation rev: " + fInvert);
          }
          if (!fInvert) {
            for (p = 0; p < ftTokens.length; p++) {
              String[] strSpl;

              // The chunk width passed to splitText is 24 by default and 42 when enabled is set.
              if (!fdoubleStrike) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }
              for (s = 0; s < strSpl.length; s++) {
                // getBytes uses the platform default charset (UTF-8 on Android), so a non-ASCII
                // chunk can give more bytes than characters.
                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", ">>> >> > " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", ">>> " + HexString.bufferToHex(packete));
                }

              }

            }
          } else {
            // rotated fonts are emitted bottom-up
            for (p = ftTokens.length - 1; p >= 0; p--) {
              String[] strSpl;

              if (!fdoubleStrike) {
                strSpl = splitText(ftTokens[p], 24);
              } else {
                strSpl = splitText(ftTokens[p], 42);
              }

              // Chunks are walked in reverse as well, so a rotated item comes out as its last
              // chunk of its last line first.
              for (s = strSpl.length - 1; s >= 0; s--) {

                packete = prependByte(ft, strSpl[s].getBytes());
                if (help) {
                  Log.d(logTag + "Printer", "<<< << < " + strSpl[s]);
                }

                alistbx.add(packete);
                if (help) {
                  Log.d(logTag + "Printer", "<<< " + HexString.bufferToHex(packete));
                }

              }
            }
          }
        } else {
          // A binary payload is neither split nor reversed; it becomes one entry with its type
          // byte in front.
          packete = prependByte(ft, pitem.payload);
          alistbx.add(packete);
          if (help) {
            Log.d(logTag + "Printer", ">>> >> > CONTINUING DUE TO BINARY DATA ");
          }
        }
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }

      byte[][] alistb = new byte[alistbx.size()][];
      for (i = 0; i < alistbx.size(); i++) {
        alistb[i] = alistbx.get(i);
        if (help) {
          // Offset 1 skips the leading type byte so only the payload text is logged.
          Log.d(logTag + "Printer", "===>>> <" + i + ">: " + new String(alistb[i], 1, alistb[i].length - 1));
        }

      }

      if (help) {
        Log.e(logTag + "Printer", "--------------------------------------------------------------------");
      }
      int totalLen = 0;
      for (j = 0; j < alistb.length; j++) {
        if (help) {
          Log.d(logTag + "Printer", "===>>> <" + j + ">: " + new String(alistb[j], 1, alistb[j].length - 1));
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Len: " + alistb[j].length + " " + HexString.bufferToHex(alistb[j]) + ", " + (j + 1));
        }
        totalLen += alistb[j].length;

      }

      if (help) {
        Log.d(logTag + "Printer", "Total Len: " + totalLen);
      }

      if (help) {
        Log.d(logTag + "Printer", "");
      }
      if (help) {
        Log.d(logTag + "Printer", "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
      }
      if (help) {
        Log.d(logTag + "Printer", "");
      }
      int maxStQ = 4;

      // Up to four entries fit in one packet: they are concatenated and returned as a
      // single-element array.
      if (alistb.length <= maxStQ) {
        ByteBuffer bxb2 = new ByteBuffer();
        for (byte[] xxb : alistb) {
          bxb2.appendBytes(xxb);
        }
        byte[] pJsnS = bxb2.getBuffer();
        byte[] base64Msg = packText(pJsnS);
        if (help) {
          Log.d(logTag + "Printer", ">>>>>>>>>> " + HexString.bufferToHex(base64Msg));
        }

        return new byte[][]{base64Msg};
      }

      if (help) {
        Log.d(logTag + "Printer", ":::>>> Multiple Packets: " + alistb.length + " Total Length: " + totalLen);
      }
      int q = alistb.length / maxStQ;
      int r = alistb.length % maxStQ;

      // word is the ceiling of alistb.length / maxStQ. For example, 10 entries give q=2, r=2 and
      // word=3.
      int word = q;
      if (r > 0) {
        word += 1;
      }
      if (help) {
        Log.d(logTag + "Printer", ":::>>> q:" + q + ", r:" + r + ", lim:" + word);
      }

      // lines are grouped into packets of at most maxStQ entries
      byte[][] bx = new byte[word][];
      int k = 0;
      int s3 = 0;

      ByteBuffer bxb = new ByteBuffer();
      // Entry 0 is preloaded and the loop skips k=0, so the first packet, flushed at k=4, holds
      // entries 0 to 3.
      bxb.appendBytes(alistb[0]);
      int totalLenz = 0;
      String stringlog = "";
      String stringlog2 = "";
      for (k = 0; k < alistb.length; k++) {

        if (k == 0) {
          continue;
        }
        stringlog += String.format(" i:%3d", k);
        // The flush runs before entry k is appended, so every packet starts at a multiple of
        // maxStQ. With 10 entries the packets hold entries 0-3, 4-7 and 8-9.
        if (((k % maxStQ) == 0)) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);
          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          // The raw length is added to totalLenz before packText overwrites the slot with the
          // packed bytes.
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }

          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

        bxb.appendBytes(alistb[k]);

        // This is checked after the append. When the last index is itself a multiple of four (5
        // entries, k=4), both flushes run in the same pass and the final packet holds only that
        // entry.
        if (k == alistb.length - 1) {
          bx[s3++] = bxb.getBuffer();
          stringlog += String.format(" >r:%2d Len: %d\n", r, bx[s3 - 1].length);

          stringlog2 += "<" + (new String(bx[s3 - 1])) + ">";
          totalLenz += bx[s3 - 1].length;
          bx[s3 - 1] = packText(bx[s3 - 1]);
          if (help) {
            Log.d(logTag + "Printer", ">> " + stringlog + ", cmdLen: " + bx[s3 - 1].length);
          }
          if (help) {
            Log.i(logTag + "Printer", ">> " + stringlog2);
          }

          stringlog = "";
          stringlog2 = "";
          bxb = new ByteBuffer();
        }

      }
      // Both branches return bx; the check only chooses which message is logged.
      if (s3 == word) {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Total Now: " + totalLenz);
        }
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing looks ok....! " + s3);
        }
        return bx;
      } else {
        if (help) {
          Log.d(logTag + "Printer", ":::>>> Everthing NOT ok....! " + s3);
        }
        return bx;
      }

    } catch (Exception e) {
      // Any exception is reported through errorCode -8, the same code used for an empty queue.
      e.printStackTrace();
      errorCode = -8;
      return null;
    }
  }

  /**
   * Empties the queue shared by all instances and always returns 0.
   */
  public int iFlushBuf() {
    elements.removeAllElements();
    if (help) {
      Log.d(logTag + "Printer", "REMOVE ALL ELEMENTS CLEAR ");
    }
    return 0;
  }

  private int executeDefault() {
    return diagnose(null, null);
  }

  /**
   * A null or empty txn gives errorCode -10 and a null result. btName and dMac are passed on
   * without checks.
   */
  public String sPrinterDiagnostics(String txn, String btName, String dMac) {
    if (txn == null || txn.length() == 0) {
      errorCode = -10;
      return null;
    }

    return buildPostAuthXml(txn, btName,
        dMac, "DIAGNOSTICS");

  }
}
