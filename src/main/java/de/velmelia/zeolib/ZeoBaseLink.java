package de.velmelia.zeolib;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Diese Klasse bildet die Basis des Treibers. Sie unterstützt die Verbindung
 * mit einem bestimmten COM-Port und nimmt die Dekodierung der Daten vor.
 *
 * Nimmt der Basislink Daten von dem Headband entgegen, so erzeugt er
 * betreffende Zeo-RawDataBlocks und informiert seine Listener.
 */

public class ZeoBaseLink implements IZeoRDBListener {

    /**
     * Diese Liste gibt alles Interessenten an, die informiert werden wollen
     * wenn neue Zeo Datenblöcke anliegen
     */

    List<IZeoRDBListener> listeners = null;

    public ZeoBaseLink() {
        listeners = new CopyOnWriteArrayList<IZeoRDBListener>();
    }

    /**
     * Duplicates are ignored, so each listener is called at most once per block.
     */
    public void addListener(IZeoRDBListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IZeoRDBListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * ruft alle Listener mit den neuen Datenblock auf
     * @param rdb
     */
    private void callListeners(ZeoRawDataBlock rdb) {
        // Runs on the reader thread started by connect, so listeners are called off the caller's
        // thread; the list is copied on write, so they may be added or removed meanwhile. Null
        // entries are skipped.
        for (IZeoRDBListener listener : listeners) {
            if (listener != null) {
                listener.receivedZeoRDB(rdb);
            }
        }
    }

    /**
     * wird vom verarbeitenden Thread aufgerufen wenn neue Daten zur Verfügung stehen
     * @param rdb
     */
    public void receivedZeoRDB(ZeoRawDataBlock rdb) {
        // The reader reports here, and this link passes each block on to its own listeners.
        callListeners(rdb);
    }

    /**
     * Stellt eine Verbindung zum angegebenen COM-Port her und startet
     * einen parallelen Thread in dem die Datenblock-Dekodierung ablaufen wird
     * @param portName Der Name des COM-Ports, mit dem die Verbindung aufgebaut werden soll (z.B. COM4)
     * @throws Exception
     */
    public void connect(String portName) throws Exception {

        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
        // Waits up to 2000 ms for the port; the owner name given is this class's name.
        CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

        // Only a serial port is configured and read; any other port type is closed again and
        // leaves connect without starting a reader.
        if (commPort instanceof SerialPort) {
            SerialPort serialPort = (SerialPort) commPort;
            // 38400 baud, 8 data bits, 1 stop bit, no parity.
            try {
                serialPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (UnsupportedCommOperationException e) {
                serialPort.close();
                throw e;
            }

            InputStream in = serialPort.getInputStream();


            ZeoReader zeoReader = new ZeoReader(in);
            // The link itself is the reader's only listener and fans the blocks out further.
            zeoReader.addListener(this);
            (new Thread(zeoReader)).start();
        } else {
            commPort.close();
        }
    }

    /**
     * Diese Klasse erzeugt aus den eingehenden Daten Zeo-RawDataBlocks und informiert
     * seine Listener darüber.
     */
    class ZeoReader implements Runnable {

        /**
         * Stream mit den eingehenden Daten
         */
        InputStream in;
        BufferedInputStream bin;

        /**
         * Liste aller Listener, die informiert werden wollen wenn neue Datenblöcke anliegen
         */

        List<IZeoRDBListener> listeners = null;

        public ZeoReader(InputStream in) {
            this.in = in;
            listeners = new ArrayList<IZeoRDBListener>();
        }

        public ZeoReader(InputStream in, IZeoRDBListener listener) {
            this.in = in;
            this.bin = new BufferedInputStream(in);

            listeners = new ArrayList<IZeoRDBListener>();
            listeners.add(listener);
        }

        public void addListener(IZeoRDBListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(IZeoRDBListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        /**
         * informiert alle Listener über neue Datenblöcke
          * @param rdb
         */
        private void callListeners(ZeoRawDataBlock rdb) {
            for (IZeoRDBListener listener : listeners) {
                if (listener != null) {
                    listener.receivedZeoRDB(rdb);
                }
            }
        }

        /**
         * Takes the four bytes at block offsets 3 to 6: a little-endian length and its bitwise
         * complement. Returns the full block size, or -1 when the check fails. Example: 01 01 FE
         * FE gives length 0x0101 and check 0xFEFE, so the size is 11 + 257 = 268 bytes.
         */
        private long calcLength(byte[] buffer) {
            long length = -1;
            int firstByte = 0xFF & buffer[0];
            int secondByte = 0xFF & buffer[1];
            int thirdByte = 0xFF & buffer[2];
            int fourthByte = 0xFF & buffer[3];

            char lengthField = (char) (0xFFFF & ((secondByte << 8) | firstByte));
            char lengthCheck = (char) (0xFFFF & ((fourthByte << 8) | thirdByte));

            if (lengthField == (0xFFFF & ~lengthCheck)) {
                // 11 = 12 header bytes up to and including the identifier, plus ll - 1 data bytes,
                // because ll counts the identifier byte.
                length = 11 + lengthField;
            }
            return length;
        }

        /**
         * hier passiert die eigentliche Dekodierung
         */
        public void run() {
            try {
                //Größe der Puffer
                int zeoBufferSize = 1024 * 64;

                //nimmt die frisch gelesenen Daten auf
                byte[] buffer = new byte[zeoBufferSize];

                //hier untersuchen wir dann nach der korrekten eigentlichen Datenstruktur
                byte[] localBuffer = new byte[zeoBufferSize];

                //nimmt letzte Anzahl von empfangenen Daten beim einlesen auf
                int len = -1;

                // globale zusätzliche Variablen für die Erkennung von Datenblöcken

                //Index der ersten Position in localbuffer, die nicht abgearbeitet wurde
                //also Position an der wir im aktuellen Schritt anfangen zu lesen
                int currentReadPosition = 0;

                //Index des Byte, das als nächstes beschrieben werden soll
                int currentWritePosition = 0;

                // Scan state lives across reads, so a block whose header or body is split over
                // several reads is finished after a later read.
                long length = -1;
                boolean valid = false;

                while ((len = in.read(buffer)) > -1) {

                    // neue Daten dem Buffer anhängen

                    //wurden alle in localBuffer gespeicherten Daten verarbeitet,
                    // setze die Positionen an den Anfang
                    if (currentReadPosition == currentWritePosition) {
                        currentReadPosition = 0;
                        currentWritePosition = 0;
                    } else {
                        // Leftover partial data moves to the front, and new data is appended behind it.
                        System.arraycopy(localBuffer, currentReadPosition, localBuffer, 0, currentWritePosition - currentReadPosition);
                        currentWritePosition -= currentReadPosition;
                        currentReadPosition = 0;
                    }

                    //hänge die frisch gelesenen Daten an das localBuffer
                    for (int i = 0; i < len; i++) {
                        localBuffer[currentWritePosition++] = buffer[i];
                    }

                    //läuft im Normalfall immer nur einmal durch
                   while (!valid && currentWritePosition - currentReadPosition >= 2) {
                        // Moves forward to the marker byte 0x41 followed by 0x34, within the buffered data.
                        while (currentWritePosition - currentReadPosition >= 2
                                && (localBuffer[currentReadPosition] != 0x41 || localBuffer[currentReadPosition + 1] != 0x34)) {
                            currentReadPosition++;
                        }
                        if (currentWritePosition - currentReadPosition >= 2) valid = true;
                    }

                    // Needs 7 bytes from the marker on, so the length and its check at offsets 3
                    // to 6 are present.
                    if (valid && ((currentWritePosition - currentReadPosition) >= 7)) {
                        byte[] buf = new byte[4];
                        for (int i = 0; i < 4; i++) {
                            buf[i] = localBuffer[currentReadPosition + 3 + i];
                        }
                        length = calcLength(buf);
                        // A failed length check drops this marker; the search goes on behind it.
                        if (length == -1) {
                            valid = false;
                            currentReadPosition++;
                        }
                    }

                    //wenn wir einen gültigen Datenblock haben, dann schreibe ihn
                    // und setze currentReadPosition an die neue Stelle

                    while (valid && length != -1
                            && (currentWritePosition - currentReadPosition) >= length) {
                        // The block is parsed straight out of localBuffer, so all of it must
                        // already be buffered, which the length test above ensures.
                        ZeoRawDataBlock rdb = new ZeoRawDataBlock(localBuffer, currentReadPosition);
                        callListeners(rdb);

                        // suche nächsten Blockstart

                        currentReadPosition += length;
                        // After jumping past the delivered block, the next marker has to be
                        // searched for again.
                        valid = false;

                        // Same search as above, repeated here so several blocks from one read are
                        // all delivered before the next read.
                        while (!valid && currentWritePosition - currentReadPosition >= 2) {
                            while (currentWritePosition - currentReadPosition >= 2
                                    && (localBuffer[currentReadPosition] != 0x41 || localBuffer[currentReadPosition + 1] != 0x34)) {
                                currentReadPosition++;
                            }
                            if (currentWritePosition - currentReadPosition >= 2) valid = true;
                        }

                        if (valid && ((currentWritePosition - currentReadPosition) >= 7)) {
                            byte[] buf = new byte[4];
                            for (int i = 0; i < 4; i++) {
                                buf[i] = localBuffer[currentReadPosition + 3 + i];
                            }
                            length = calcLength(buf);
                            if (length == -1) {
                                valid = false;
                                currentReadPosition++;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O error ends the reader thread; no further blocks are delivered after it.
                e.printStackTrace();

            }

        }

    }

}
