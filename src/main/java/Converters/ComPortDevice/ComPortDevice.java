/*
 * Drives a serial-attached device through a request and reply command protocol: each operation
 * packs a command id, a data payload and three parameter bytes with ComPortDataConverter, writes
 * them to the port, reads one reply into a DataBufferSize buffer and unpacks the reply's data with
 * PackCommand. checkSerialPortDevice probes ports with a short open, write, read and close round
 * trip, and builds an instance on the first port that answers ready. The constructor then keeps
 * that port open and caches the device information and device name that later calls read.
 * Higher-level methods read and rewrite the complex list file and the per-complex and per-session
 * program list files, upload files to the SD card in chunks and flash firmware in 0x1000-byte
 * blocks, the long ones as JavaFX Tasks. Several of them raise the read timeout from
 * DEFAULT_TIME_OUT to MAX_TIME_OUT for their exchanges and set it back afterwards.
 */
package Converters.ComPortDevice;

import Converters.ComPortDevice.Data.ComPortDataConverter;
import Converters.ComPortDevice.Data.DeviceInformation;
import Converters.ComPortDevice.Data.PackCommand;
import Converters.ComPortDevice.Enums.DeviceSignature;
import Converters.ComPortDevice.Enums.HostAnswers;
import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Enums.WriteFlashPosition;
import Converters.ComPortDevice.Models.ComplexItemBody;
import Converters.ComPortDevice.Models.ComplexListFileData;
import Converters.ComPortDevice.Models.FileHead;
import Converters.ComPortDevice.Models.ProgramListFileData;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramListFileDataSweeper;

import Data.Helpers.FrequencyModelService;
import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.JavaBinConverter;
import Helpers.StaticHelpers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.concurrent.Task;

import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An instance holds one port that stays open from construction until closeSerialPort or a
 * disconnect event, and every instance method talks through it. Each exchange flushes the port
 * buffers, writes and then reads, so two exchanges running at once on the same instance would read
 * each other's replies.
 */
public class ComPortDevice {

   /**
    * Opened in the constructor and used by every exchange of this instance, including the call
    * methods of the Tasks below.
    */
   private final SerialPort serialPort;
   /**
    * 0x63EC is 25580 bytes. It sets the size of each reply read, the size of each SD-card data
    * chunk and the cap on a program list file built for writing.
    */
   public static final int DataBufferSize = 0x63EC;
   /**
    * Read timeout in milliseconds for ordinary exchanges; methods that raise the timeout set it
    * back to this value when they finish normally.
    */
   public final int DEFAULT_TIME_OUT = 200;
   /**
    * Longer read timeout of 500 ms, used around the identification query and the list and file
    * transfers.
    */
   public final int MAX_TIME_OUT = 500;
   /**
    * Static, so it is shared across instances and overwritten by each construction;
    * getFirmwareVersion and the Sweeper list methods read its SOFT VERSION key.
    */
   private static HashMap<String, String> deviceInformation = new HashMap<>();
   /**
    * Set from the signature reply in the constructor and again in
    * getProgramListByComplexIdSweeper; the SWEEPER_CT_3 comparisons throughout choose name
    * lengths, generator type and signature from it.
    */
   private String deviceSignatureName;
   private DeviceInformation deviceInfo;
   /**
    * Always true, so the timing and read-count lines in writeDataToSerialPort always print.
    */
   private final boolean isTestMode =  true;


    /**
     * Registers the disconnect listener on non-Windows systems only, opens the port and runs two
     * identification queries. Command 1 fills the static deviceInformation map, and command 5
     * yields the signature that becomes the device name. A failure while reading the signature is
     * rethrown as a RuntimeException, so construction fails.
     */
    public ComPortDevice(SerialPort serialPort) {
        this.serialPort = serialPort;
        // The if governs only the addDataListener statement. The listener closes the port when the
        // library reports a disconnect, after which isComPortOpen returns false.
        if (OSUtils.getOsType() != OSType.WINDOWS)
        this.serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                // Only disconnect events are requested from the library.
                return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }
            @Override
            public void serialEvent(SerialPortEvent event) {
                try {
                    System.out.println("Received event type: " + event.getEventType());

                    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        System.out.println("Received event type: LISTENING_EVENT_PORT_DISCONNECTED");
                        serialPort.closePort();
                    }
                    else
                        System.out.println("Received event type: " + event.getEventType());

                }catch (Exception exception){
                    System.out.println("Com port event exception " + exception);
                }
            }
        });
        this.serialPort.openPort();
        // In this mode a read blocks until the requested byte count arrives or MAX_TIME_OUT
        // elapses, and the write timeout of 0 lets writes block without a limit.
        this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
        // getDeviceInformation sets MAX_TIME_OUT itself and restores DEFAULT_TIME_OUT in its
        // finally block, so the signature query below already runs with 200 ms.
        deviceInformation = getDeviceInformation();
        byte[] signatureBytes = new byte[0];
        try {
            // The raw signature reply is mapped to a name by DeviceSignature; that name is what
            // all later device-model branches compare against.
            signatureBytes = getDeviceSignature();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setDeviceSignatureName(DeviceSignature.getDeviceName(signatureBytes));

       this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);

    }

    public int getDataBufferSize() {
        return DataBufferSize;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public boolean isComPortOpen() {
        return serialPort.isOpen();
    }

    /**
     * Performs one exchange on the already open port: it discards pending input and output, writes
     * the whole command, then reads into a fresh DataBufferSize array. The read asks for the full
     * 25580 bytes under a blocking read timeout, so it normally waits the whole current timeout
     * unless that many bytes arrive. A negative read count yields an empty array. Otherwise the
     * whole buffer is returned untrimmed, with zeros past the bytes actually read, and PackCommand
     * finds the reply inside it. Exceptions are printed and give an empty array.
     */
    private byte[] writeDataToSerialPort(byte[] data) {
        int numWrite = 0;
        byte[] informBytes = new byte[0];

        try {
            // Flushing first drops stale bytes, such as a late reply to an earlier command, so the
            // read below sees only what arrives after this write.
            serialPort.flushIOBuffers();
            long startTime = System.currentTimeMillis();
            numWrite = serialPort.writeBytes(data, data.length);
            if(isTestMode)
                System.out.println("Write to serial port time is " + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            final byte[] readBuffer = new byte[DataBufferSize];
            final int numRead = serialPort.readBytes(readBuffer, readBuffer.length);
            if(isTestMode) {
                System.out.println("Read from serial port time is " + (System.currentTimeMillis() - startTime));
                System.out.println("Read num is " + numRead);
            }
            if(numRead < 0 )
                return new byte[0];
            informBytes = readBuffer;
        }catch (Exception e) {
            System.out.println("Write data to serial port " + e.getMessage());
            e.printStackTrace();
        }
        return informBytes;
    }

    /**
     * Decodes a reply into DeviceInformation through DecodeDeviceInformation1 when it has at least
     * 20 bytes, the same minimum getDataFromCommand uses; shorter replies give null. PackCommand
     * errors propagate to the caller.
     */
    private DeviceInformation DecodingDeviceInformation(byte[] resultByte) throws Exception {

        DeviceInformation deviceInformation = null;
        if (resultByte.length >= 20) {
            PackCommand resultCommand = new PackCommand(resultByte);
            byte[] answer = resultCommand.getData();
            deviceInformation = HostAnswers.DecodeDeviceInformation1(answer);
        }
        return deviceInformation;
    }

    /**
     * Stand-alone exchange used while probing ports. It opens the port, writes, waits 10 ms, reads
     * once and always closes the port in finally, so the constructor has to reopen it. Unlike the
     * instance version, the reply is trimmed to numRead bytes. No timeouts are set here, so the
     * read runs in whatever timeout mode the port already has. A read count of -1 or an exception
     * yields an empty array.
     */
    private static byte[] writeDataToSerialPort(SerialPort sPort, byte[] data) {
        sPort.openPort();
        int numWrite = 0;
        byte[] informBytes = new byte[0];

        try {
            System.out.println("Start write ");
            numWrite = sPort.writeBytes(data, data.length);
            System.out.println("Was write " + numWrite);
            Thread.sleep(10);
            final byte[] readBuffer = new byte[DataBufferSize];
            final int numRead = sPort.readBytes(readBuffer, readBuffer.length);

            System.out.println("Was read " + numRead + " bytes");
            if(numRead == -1 ) return new byte[0];
            informBytes = new byte[numRead];
            System.arraycopy(readBuffer, 0, informBytes, 0, informBytes.length);

        }catch (Exception e) {
            System.out.println("Error writeDataToSerialPort method");
            System.out.println(e.getMessage());
        } finally {
            System.out.println("Close port");
            sPort.closePort();
        }
        return informBytes;
    }

    /**
     * Probes candidate ports with command 2 through the static pushCommand and constructs a
     * ComPortDevice on the first port whose reply passes IsDeviceReady; later candidates are not
     * tried. Returns null when no port answers ready, including when the candidate list is empty.
     * Construction reopens the port and throws if the signature query fails.
     */
    public static ComPortDevice checkSerialPortDevice() throws Exception {
        ComPortDevice comPortDevice = null;
        final String COM_DESCRIPTION = "STM32 Virtual ComPort";
        // The JVM property device.port names the only port to probe, without the description filter;
        // a path that is gone gives no port.
        String devicePort = System.getProperty("device.port", "");
        SerialPort [] portsList = devicePort.isEmpty() ? SerialPort.getCommPorts() : new File(devicePort).exists() ? new SerialPort[]{SerialPort.getCommPort(devicePort)} : new SerialPort[0];
        byte[] dataBytes;
        System.out.println("Start check serial port");
        for (SerialPort serialPort : portsList) {
            // Without device.port, only ports whose description equals COM_DESCRIPTION exactly are
            // probed. With it, the single named port is probed whatever its description.
            if(!devicePort.isEmpty() || serialPort.getPortDescription().equals(COM_DESCRIPTION)){
                dataBytes = pushCommand(serialPort, (byte) 2, null, null);
                System.out.println(serialPort.getPortDescription() + " - " + new String(dataBytes, StandardCharsets.UTF_8));
                if(HostAnswers.IsDeviceReady(dataBytes)){
                    System.out.println(serialPort.getSystemPortName() + " is device port");
                    comPortDevice = new ComPortDevice(serialPort);
                    System.out.println("Device name is " + comPortDevice.getDeviceName());
                    return comPortDevice;
                }
                else
                System.out.println("========================================================");
            }
        }

        return comPortDevice;
    }

    /**
     * Removes every dot from the cached SOFT VERSION and parses the rest, so a value of 1.40 gives
     * 140. It reads the static map filled by the latest construction. If the key is absent, get
     * returns null and replace throws NullPointerException; a non-numeric remainder throws
     * NumberFormatException.
     */
    public static int getFirmwareVersion(){
        return Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
    }

    public String getDeviceName() {
        return deviceSignatureName;
    }

    /**
     * Also called from getProgramListByComplexIdSweeper, which refreshes the name from a new
     * signature query.
     */
    public void setDeviceSignatureName(String deviceSignatureName) {
        this.deviceSignatureName = deviceSignatureName;
        System.out.println("New device name is " + this.deviceSignatureName);
    }

    /**
     * Builds a command frame from the id, payload and three parameter bytes, runs it through the
     * static exchange that opens and closes the port, and returns the unpacked data. A null port
     * gives an empty array. A null payload becomes empty and null parameters become 01 00 00, the
     * same defaults as the instance pushCommand. Unpacking failures are caught here and also give
     * an empty array.
     */
    private static byte[] pushCommand(SerialPort  serialPort,byte commandId, byte[] dataBytes, byte[] parameters) {
        if(serialPort != null) {
            if(dataBytes == null )
                dataBytes = new byte[0];
            if(parameters == null )
                parameters = new byte[] {0x01, 0x00, 0x00};

            byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand(commandId, dataBytes, parameters);
            System.out.println("Start write to com port");
            byte[] resultBytes = writeDataToSerialPort(serialPort,  commandBytes);
            byte[] unpackedBytes  = new byte[0];
            try {
                unpackedBytes = getDataFromCommand(resultBytes);
            } catch (Exception exception){
                System.out.println("pushCommand 211 line" + exception.getMessage());
                return new byte[0];
            }

            return unpackedBytes;
        }
        return new byte[0];
    }

    /**
     * Returns the data part of a reply frame. A reply shorter than 20 bytes, including the empty
     * array from a failed exchange, gives an empty array rather than an exception, and so does any
     * frame PackCommand rejects. Callers therefore see failures as empty replies.
     */
    private static byte[] getDataFromCommand(byte[] allBytes) throws Exception {
        if(allBytes.length <20) {
            System.out.println("getDataFromCommand 239 line allBytes length is "+ allBytes.length);
            return new byte[0];
        }
        try {
            PackCommand resultCommand = new PackCommand(allBytes);
            return   resultCommand.getData();

        }catch (Exception exception){
            System.out.println("getDataFromCommand 245 " + exception.getMessage());
            return new byte[0];
        }
    }
    /**
     * Sends command 1 under MAX_TIME_OUT and decodes the reply into key and value pairs with
     * HostAnswers.DecodeDeviceInformation. The finally block restores DEFAULT_TIME_OUT whether
     * decoding succeeds or throws. On failure the stack trace is printed and an empty map is
     * returned, so later SOFT VERSION lookups miss.
     */
    public HashMap<String, String> getDeviceInformation() {
        if(serialPort != null) {
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
            byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand((byte) 1, new byte[0], new byte[]{0x01, 0x00, 0x00});
            byte[] resultByte = writeDataToSerialPort(commandBytes);
            try {
                PackCommand resultCommand = new PackCommand(resultByte);
                byte[] answer = resultCommand.getData();
                return HostAnswers.DecodeDeviceInformation(answer);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
            }
        }
        return new HashMap<>();
    }

    /**
     * Sends command 34 and returns its raw data. It returns null when the device answers that it
     * has no such command or when the reply cannot be unpacked. The finally block restores the
     * timeout on every path, including the early returns inside the try.
     */
    public byte[] getAdditionalDeviceInformation() {
        if(serialPort != null) {
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
            byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand((byte) 34, new byte[0], new byte[]{0x01, 0x00, 0x00});
            byte[] resultByte = writeDataToSerialPort(commandBytes);
            try {
                try {
                    PackCommand resultCommand = new PackCommand(resultByte);
                    byte[] answer = resultCommand.getData();
                    if (HostAnswers.IsNotSuchCommand(answer))
                        return null;
                    else
                        return answer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
            }
        }
        return null;
    }

    /**
     * Command 12 with the default parameters; the reply is the complex list file that
     * getComplexList and the write methods parse.
     */
    public  byte[] getComplexListFileData() throws Exception {
        return pushCommand((byte) 12, null,null);
    }

    /**
     * Command 9 with parameters 00 00 00 instead of the default 01 00 00; the raw reply is
     * returned undecoded.
     */
    public  byte[] getDeviceLanguageList() throws Exception {
        return pushCommand((byte) 9, null, new byte[]{0x00, 0x00, 0x00});
    }

    /**
     * Reads the complex list file and converts its items to models. Names are parsed 20 bytes long
     * for SWEEPER_CT_3 and 15 otherwise. Every method that parses this file repeats the same
     * choice, so a change to the length has to be made in each of them. An empty-list reply gives
     * an empty list without parsing.
     */
    public List<BaseItem<?>> getComplexList() throws Exception {
        byte[] answerBytes  = getComplexListFileData();

        if(HostAnswers.IsListOfComplexEmpty(answerBytes)){
            return new ArrayList<>();
        }
        int nameArrayLength = 15;
        if(getDeviceName().equals("SWEEPER_CT_3"))
            nameArrayLength = 20;
        ComplexListFileData complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);

        return ComPortDataConverter.complexBodyItemListToModel(complexListFileData.getItems());
    }

    /**
     * The complex id goes out as the payload, in the byte form
     * JavaBinConverter.fromUnsignedIntToBytes produces; command 16 returns that complex's program
     * list file.
     */
    public byte[] getProgramListFileByComplexId(long complexId) throws Exception {

        return pushCommand((byte) 16, JavaBinConverter.fromUnsignedIntToBytes(complexId), null);
    }


    /**
     * Command 26 selects the session through the first parameter byte rather than the payload.
     */
    public byte[] getProgramListFileBySessionId(byte sessionId) throws Exception {

        return pushCommand((byte) 26, null, new byte[] {sessionId, 0x00, 0x00});
    }

    /**
     * Parses the program list with the plain ProgramListFileData layout and the same 20-or-15 name
     * length rule. The Sweeper variant below parses the same command's reply with a layout chosen
     * by firmware version.
     */
    public List<ProgramModel> getProgramListByComplexId(long complexId) throws Exception {

       int namesArrayLength =  15;

        if(getDeviceName().equals("SWEEPER_CT_3"))
            namesArrayLength = 20;
        ProgramListFileData programListFileData = new ProgramListFileData(getProgramListFileByComplexId( complexId),namesArrayLength);
        return ComPortDataConverter.programBodyItemListToModel(programListFileData.getItems());
    }

    /**
     * The SOFT VERSION lookup comes first, so a missing key throws NullPointerException before any
     * command is sent. Each call then runs a fresh signature query and updates the device name
     * before parsing with the cached firmware version. The returned map always holds exactly one
     * entry. Its key is true when the file's TimeFreqSw field is 1 and false otherwise, and its
     * value is the converted program list.
     */
    public Map<Boolean, List<ProgramModel>> getProgramListByComplexIdSweeper(long complexId) throws Exception {
        System.out.println("Device information " + deviceInformation);
        int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
        setDeviceSignatureName(DeviceSignature.getDeviceName(getDeviceSignature()));
        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper(getProgramListFileByComplexId(complexId),getDeviceName(), fwVersion);

        Map<Boolean, List<ProgramModel>> listHashMap = new HashMap<>();
        Boolean forOnePerson = false;
        if(programListFileData.getInfoSave().getTimeFreqSw() == 1)
            forOnePerson = true;
        listHashMap.put(forOnePerson, ComPortDataConverter.programBodyItemListToModelSweeper(programListFileData.getItems(), getDeviceName(), fwVersion));
        return listHashMap;
    }

    /**
     * Returns null when the device answers DEV_NO_FILE, an empty list when the cached information
     * has no SOFT VERSION, and otherwise the programs parsed with the Sweeper layout. Callers must
     * therefore handle both null and an empty list.
     */
    public List<ProgramModel> getProgramListBySessionId(byte sessionId) throws Exception {

        byte[] answerBytes  = getProgramListFileBySessionId(sessionId);
        if(HostAnswers.CheckAnswer(HostAnswers.DEV_NO_FILE, answerBytes))
            return null;
        List<ProgramModel> programModelList;
        if(deviceInformation.containsKey("SOFT VERSION")){
            int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
            ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper(answerBytes,getDeviceName(), fwVersion);
            programModelList = ComPortDataConverter.programBodyItemListToModelSweeper(programListFileData.getItems(), getDeviceName(), fwVersion);

            return programModelList;
        } else
            return new ArrayList<>();
    }

  /**
   * True unless the reply matches DEV_NO_FILE; any other reply counts as an existing session. An
   * exception is printed, and the check then runs on an empty reply.
   */
  public boolean checkSessionById(byte sessionId){

      byte[] answerBytes = new byte[0];
      try {
          answerBytes  = getProgramListFileBySessionId(sessionId);
      } catch (Exception exception) {
          exception.printStackTrace();
      }
      return  (!HostAnswers.CheckAnswer(HostAnswers.DEV_NO_FILE, answerBytes));
  }



    /**
     * Command 5; the constructor and getProgramListByComplexIdSweeper pass the reply to
     * DeviceSignature.getDeviceName.
     */
    public  byte[] getDeviceSignature() throws Exception {

        return pushCommand((byte) 5, null,null);
    }

    /**
     * Maps the one-byte reply of command 22: 0x0A gives 0 and 0x14 gives 1. A reply of any other
     * length or value gives -1, and that includes the empty reply of a failed exchange.
     */
    public  byte getDeviceAppType() {
        byte[] answerBytes = new byte[0];
        try {
            answerBytes = pushCommand((byte) 22, null,null);
        } catch (Exception exception) {
           exception.printStackTrace();
        }
        if (answerBytes.length != 1)
            return -1;
        if (answerBytes[0] == 0x0A)
            return 0;
        if (answerBytes[0] == 0x14)
            return 1;
        return -1;
    }

    /**
     * Returns the reply of command 24 without its last byte, decoded with the platform default
     * charset. An empty reply makes copyOfRange(0, -1) throw IllegalArgumentException; the catch
     * only rethrows.
     */
    public  String getBootLoaderVersion() throws Exception {
        byte[] answerBytes = new byte[0];
        try {
            answerBytes = pushCommand((byte) 24, null,null);
        } catch (Exception exception) {
          throw exception;
        }
        return new String(Arrays.copyOfRange(answerBytes,0,  answerBytes.length - 1));
    }

    /**
     * Reads the stored user name with command 6, parameters 00 00 00 and no payload.
     * setDeviceUserName uses the same command with the default parameters and the name as payload.
     */
    public byte[] getDeviceUserName() throws Exception {

        return pushCommand((byte) 6, null,new byte[]{0, 0, 0});
    }

    /**
     * The name goes out as plain UTF-8 bytes, without the trailing zero that the file and folder
     * commands append; the raw reply is returned unchecked.
     */
    public byte[] setDeviceUserName(String name) throws Exception {

        return pushCommand((byte) 6, name.getBytes(StandardCharsets.UTF_8),null);
    }

    /**
     * Command 28 with a zero-terminated path. It returns true on success and throws on an empty
     * reply or a folder error, so it never returns false; updateSystemFiles relies on that
     * exception.
     */
    public boolean createFolderName(String folderName) throws Exception {

        byte[] answerBytes  = pushCommand((byte) 28, JavaBinConverter.stringToBytesWithZero(folderName),null);
        if(answerBytes.length == 0 || HostAnswers.IsFolderMakeError(answerBytes))
            throw new Exception("Make folder '" + folderName + "' error");

        System.out.println("Make folder " + folderName +" answer " + new String(answerBytes));
        return true;
    }

    /**
     * Command 31 with a zero-terminated name. As in createFolderName, success returns true and
     * every failure throws.
     */
    public boolean deleteFile(String fileName) throws Exception {

        byte[] answerBytes  = pushCommand((byte) 31, JavaBinConverter.stringToBytesWithZero(fileName),null);
        if(answerBytes.length == 0 || HostAnswers.IsFileDeleteError(answerBytes))
            throw new Exception("Cannot delete '"+fileName+"' error");

         System.out.println("File '"+fileName+"' was deleted");
        return true;
    }

    /**
     * Deletes the fixed session files S1 to S5 one at a time with command 31 under MAX_TIME_OUT.
     * Failures are only printed, and the method returns true whatever the replies are.
     */
    public  boolean deleteAllSessions() throws Exception {

        String[] sessionsName = {"S1", "S2", "S3", "S4", "S5"};
        String answerString = "It's ok";
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
        byte[] answerBytes;

        for (String sessionName : sessionsName){

            answerBytes  = pushCommand((byte) 31, JavaBinConverter.stringToBytesWithZero(sessionName),null);
            if(HostAnswers.IsFileDeleteError(answerBytes))
                answerString = "Cannot delete '"+sessionName+"' FileDeleteError";
            System.err.println(answerString);
        }
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
        return true;
    }

    /**
     * Sends command 29 with the name as UTF-8 without a trailing zero and the default parameters
     * 01 00 00, the same parameters the SD tasks use to open a file; no data chunks follow.
     */
    public  byte[] writeFileOnSD(String fileName, byte[] parameters) throws Exception {

        return pushCommand((byte) 29, fileName.getBytes(StandardCharsets.UTF_8),null);
    }

    /**
     * Command 20. Returns the reply decoded with the platform default charset, or the exception
     * message if the exchange throws; the success line prints whatever the reply was.
     */
    public String eraseDeviceFirmware()  {
        String answer ="";

        try {
            answer = new String(pushCommand((byte) 20,null, null));
            System.out.println("Firmware was erased");
        } catch (Exception exception) {
            answer = exception.getMessage();
            exception.printStackTrace();
        }

        return answer;
    }

    /**
     * Uploads each map entry as one SD-card file. Command 29 with parameters 01 00 00 and the
     * zero-terminated name opens the file, then command 29 with parameters 02, close flag and 00
     * carries its bytes in DataBufferSize chunks. Entries go out in HashMap key order, not in
     * insertion or name order. An exception while opening returns false, and an error reply throws
     * and fails the task; files already sent are not removed.
     */
    public Task<Boolean> saveFileOnSDTask(HashMap<String, byte[]> fileList) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                long startTime = System.currentTimeMillis();
                long mainBytesLength = 0L;
                // This first pass only totals the byte count for the progress figures.
                for (String fileName : fileList.keySet()) {
                    mainBytesLength += fileList.get(fileName).length;
                }
                // One percent of all bytes; the progress message divides the bytes sent by this
                // value.
                final double percentValue = mainBytesLength / 100d;
                long mainCounter = 0L;
                for (String fileName : fileList.keySet()) {
                    int count = 0;
                    byte[] fileBytes = fileList.get(fileName);
                    byte[] answerBytes;

                    try {
                        answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{0x01, 0x00, 0x00});
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        System.out.println("Exception - " + exception.getMessage());
                        return false;
                    }
                    // An empty reply counts as failure, because exchanges report errors as empty
                    // arrays.
                    if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                        throw new Exception("Make file error");
                    } else if (HostAnswers.IsFileNameError(answerBytes)) {
                        throw new Exception("File name error");
                    } else
                        System.out.println("Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);
                    // A zero-length file sends one empty chunk, which closes it.
                    while (count == 0 || count * DataBufferSize < fileBytes.length) {

                        // Worked example for a 60000-byte file: chunks 0 and 1 carry 25580 bytes
                        // each with flag 0. At count 2, 3 × 25580 = 76740 ≥ 60000, so the chunk is
                        // 60000 − 51160 = 8840 bytes with flag 1, and the loop stops. A file of
                        // exactly 51160 bytes ends on chunk 1, which gets the flag.
                        int copyLength = DataBufferSize;
                        byte closeFileByte = 0x00;

                        // The chunk that reaches the end of the file carries the close flag.
                        if ((count + 1) * DataBufferSize >= fileBytes.length) {
                            copyLength = fileBytes.length - count * DataBufferSize;
                            closeFileByte = 0x01;
                            System.out.println("Was written - " + (count * DataBufferSize + copyLength));
                        }

                        byte[] bufferBytes = new byte[copyLength];
                        System.arraycopy(fileBytes, count * DataBufferSize, bufferBytes, 0, copyLength);

                        try {
                            // The close flag is the second parameter byte; the first byte, 02,
                            // marks a data chunk, as opposed to 01 for the open command.
                            answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{0x02, closeFileByte, 0x00});
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                            System.out.println("Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                            throw new Exception("Make file error: write count number is " + count);
                        } else
                            System.out.println("Host answer - " + new String(answerBytes));
                        // mainCounter counts chunks across all files, while count restarts for
                        // each file and sets the offset into it.
                        count++;
                        mainCounter++;
                        updateProgress(mainCounter, mainBytesLength / DataBufferSize);
                        updateMessage(StaticHelpers.calculatePercentString(mainCounter * DataBufferSize, percentValue) + "%");
                    }
                }

                System.out.println("Updating time is " + (System.currentTimeMillis() - startTime));
                return true;
            }
        };
    }

    /**
     * Collects the device's update files from the FTP server before sending anything, then uploads
     * them under MAX_TIME_OUT with the same open-and-chunk sequence as the map variant. Folders
     * are created on the device during collection, so they exist before any file in them is
     * opened. An empty collection fails with No files found, whether the server has no files or a
     * top-level folder could not be created. Exceptions from the exchanges are rethrown.
     */
    public Task<Boolean> saveFileOnSDTask(FtpUtil ftpUtil) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);

                long startTime = System.currentTimeMillis();
                HashMap<String, byte[]> filesPath = new HashMap<>();
                // The server path is derived from the device name, and the keys are file paths
                // with that prefix removed.
                HashMap<String, byte[]>  fileList = updateSystemFiles(filesPath, StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ftpUtil);
                if(fileList.isEmpty())
                    throw new Exception("No files found");
                long mainBytesLength = 0L;
                for (String fileName : fileList.keySet()) {
                    mainBytesLength += fileList.get(fileName).length;
                }
                final double percentValue = mainBytesLength / 100d;
                long mainCounter = 0L;
                for (String fileName : fileList.keySet()) {
                    int count = 0;
                    byte[] fileBytes = fileList.get(fileName);
                    byte[] answerBytes;
                    try {
                        answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{0x01, 0x00, 0x00});
                    } catch (Exception exception) {
                        System.out.println("Exception - " + exception.getMessage());
                        throw exception;
                    }
                    if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                        throw new Exception("Make file error");
                    } else if (HostAnswers.IsFileNameError(answerBytes)) {
                        throw new Exception("File name error");
                    } else
                        System.out.println("Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);


                    // Same chunking as the map variant: full DataBufferSize chunks with flag 0,
                    // then a last chunk of 1 to 25580 bytes with flag 1, or one empty chunk for an
                    // empty file.
                    while (count == 0 || count * DataBufferSize < fileBytes.length) {

                        int copyLength = DataBufferSize;
                        byte closeFileByte = 0x00;

                        // The chunk that reaches the end of the file carries the close flag.
                        if ((count + 1) * DataBufferSize >= fileBytes.length) {
                            copyLength = fileBytes.length - count * DataBufferSize;
                            closeFileByte = 0x01;
                            System.out.println("Was written - " + (count * DataBufferSize + copyLength));
                        }
                        byte[] bufferBytes = new byte[copyLength];
                        System.arraycopy(fileBytes, count * DataBufferSize, bufferBytes, 0, copyLength);

                        try {
                            answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{0x02, closeFileByte, 0x00});
                            if (closeFileByte == 0x01) {
                                System.out.println("Last block was written. Host answer - " + new String(answerBytes));
                                System.out.println("File was closed. Host answer - " + new String(answerBytes));
                            }
                        } catch (Exception exception) {
                            throw exception;
                        }
                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                            System.out.println("Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                            throw new Exception("Make file error: write count number is " + count);
                        } else
                            System.out.println("Host answer - " + new String(answerBytes));
                        count++;
                        mainCounter++;
                        updateProgress(mainCounter, mainBytesLength / DataBufferSize);
                        updateMessage(StaticHelpers.calculatePercentString(mainCounter * DataBufferSize, percentValue) + "%");
                    }

                }
                // Reached, and the timeout restored, only on the success path.
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);

                System.out.println("Updating time is " + (System.currentTimeMillis() - startTime));
                return true;

            }
        };
    }

    /**
     * Single-file form of the same upload: it opens fileName, sends fileBytes in DataBufferSize
     * chunks with the close flag on the last, and reports progress against this file alone. Unlike
     * the map variant, an exception during the open command is rethrown rather than turned into
     * false.
     */
    public Task<Boolean> saveFileOnSDTask(byte[] fileBytes, String fileName) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);

                long startTime = System.currentTimeMillis();
                long mainBytesLength = fileBytes.length;
                final double percentValue = mainBytesLength / 100d;
                long mainCounter = 0L;

                    int count = 0;

                    byte[] answerBytes;

                try {
                    answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{0x01, 0x00, 0x00});
                } catch (Exception exception) {
                    System.out.println("Exception - " + exception.getMessage());
                    throw exception;
                }
                if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                    throw new Exception("Make file error");
                } else if (HostAnswers.IsFileNameError(answerBytes)) {
                    throw new Exception("File name error");
                } else
                    System.out.println("Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);
                    while (count == 0 || count * DataBufferSize < fileBytes.length) {
                        int copyLength = DataBufferSize;
                        byte closeFileByte = 0x00;

                        // The chunk that reaches the end of the file carries the close flag.
                        if ((count + 1) * DataBufferSize >= fileBytes.length) {
                            copyLength = fileBytes.length - count * DataBufferSize;
                            closeFileByte = 0x01;
                            System.out.println("Was written - " + (count * DataBufferSize + copyLength));
                        }
                        byte[] bufferBytes = new byte[copyLength];
                        System.arraycopy(fileBytes, count * DataBufferSize, bufferBytes, 0, copyLength);

                        try {
                            answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{0x02, closeFileByte, 0x00});
                            if (closeFileByte == 0x01) {
                                System.out.println("Last block was written. Host answer - " + new String(answerBytes));
                                System.out.println("File was closed. Host answer - " + new String(answerBytes));
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                            System.out.println("Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                            throw new Exception("Make file error: write count number is " + count);
                        } else
                            System.out.println("Host answer - " + new String(answerBytes));
                        count++;
                        mainCounter++;
                        updateProgress(mainCounter, mainBytesLength / DataBufferSize);
                        updateMessage(StaticHelpers.calculatePercentString(mainCounter * DataBufferSize, percentValue) + "%");
                    }
                serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);

                System.out.println("Updating time is " + (System.currentTimeMillis() - startTime));
                return true;

            }
        };
    }

    /**
     * Walks the FTP tree below startPath depth first. A directory whose name has no dot becomes a
     * device folder, named by its path with the update-server prefix removed, and is then walked
     * with a trailing slash. Each file is read whole and stored under the same prefix-stripped
     * path; for prefix P, the server file P + img/logo.bin creates folder img and is stored as
     * img/logo.bin. Entries accumulate in the caller's filePaths map, which is also returned. A
     * failed folder creation returns an empty map. At the top level that empties the result, while
     * in a nested call the returned map is ignored and the walk goes on.
     */
    private HashMap<String, byte[]> updateSystemFiles(HashMap<String,byte[]> filePaths ,String startPath, FtpUtil ftpUtil) throws IOException {
        FTPFile[] ftpFiles = new FTPFile[0];
        try {
            ftpFiles = ftpUtil.getListFile(startPath);
        } catch (IOException e) {
            throw e;
        }

        for (FTPFile ftpFile : ftpFiles) {
            if (ftpFile.isDirectory()) {
                // Directories with a dot in the name are skipped along with their contents.
                if (!ftpFile.getName().contains(".")) {
                    final String directoryPath = startPath + ftpFile.getName();
                    try {
                        createFolderName(directoryPath.replace(StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ""));
                    } catch (Exception exception) {
                        System.out.println("Create folder" + exception.getMessage());
                        exception.printStackTrace();
                        return new HashMap<>();
                    }
                    updateSystemFiles(filePaths, directoryPath + "/", ftpUtil);
                }
            }
            if (ftpFile.isFile()) {
                    final String filePath = startPath + ftpFile.getName();

                    byte[] fileBytes = new byte[0];
                    try {
                        fileBytes = ftpUtil.readFile(filePath);
                    } catch (IOException e) {
                       // A file that cannot be read ends the update before any file is written.
                       throw e;
                    }
                    filePaths.put(filePath.replace(StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ""), fileBytes);
            }

        }
        return filePaths;
    }

    /**
     * Flashes in 0x1000-byte blocks: the first block carries START_FLASH, the rest NEXT_FLASH, and
     * a final all-zero block with FINISH_FLASH once every block was taken. An empty or error reply
     * fails the task without the finish command.
     */
    public  Task<Boolean> updateDeviceFirmwareTask(byte[] firmwareBytes) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {

                long startTime = System.currentTimeMillis();
                short bufferSize = 0x1000;
                // Allocated once and reused. Every block sent is the whole 0x1000 bytes, and
                // copyLength only bounds how many of those bytes are refreshed from the image.
                byte[] bufferBytes = new byte[bufferSize];
                int count = 0;
                byte[] answerBytes = new byte[] {0x00};

                final double percentValue = firmwareBytes.length / 100d;

                // For a 10000-byte image, blocks 0 and 1 copy 4096 bytes each, and block 0 is
                // flagged START_FLASH. At count 2, 3 × 4096 = 12288 > 10000, so 10000 − 8192 =
                // 1808 bytes are copied. At count 3 the offset 12288 is not below 10000, so the
                // loop ends before the finish block. An empty image sends only the finish block.
                while (count * bufferSize < firmwareBytes.length) {

                    long iterationStartTime = System.currentTimeMillis();
                    int copyLength = bufferSize;

                    // Uses > where the SD loops use >=, because here the end is marked by a
                    // separate finish block rather than a flag on the last data block.
                    if ( (count+1) * bufferSize > firmwareBytes.length) {
                        copyLength = firmwareBytes.length - count * bufferSize;
                    }

                    System.arraycopy(firmwareBytes, count * bufferSize, bufferBytes, 0, copyLength);

                    byte positionByte = WriteFlashPosition.NEXT_FLASH;
                    if (count == 0) {
                        positionByte = WriteFlashPosition.START_FLASH;
                    }
                    try {
                        answerBytes = pushCommand((byte) 19, bufferBytes, new byte[] {positionByte, 0x00, 0x00});
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes)) {
                        throw new Exception("Flash error: write count number is " + count);
                    }
                    else System.out.println("Host answer - " + new String(answerBytes));
                    System.out.println("Iteration time is " + (System.currentTimeMillis() - iterationStartTime));
                    count++;
                    updateProgress(count, firmwareBytes.length  / bufferSize);
                    updateMessage(StaticHelpers.calculatePercentString(count * bufferSize, percentValue) + "%");
                    System.out.println("Was written " + count * bufferSize + " bytes from " + firmwareBytes.length);
                }
                // A fresh all-zero array, so the finish block carries no image data. Its reply is
                // only printed, and the task returns true whatever it is.
                bufferBytes = new byte[bufferSize];
                try {
                    answerBytes = pushCommand((byte) 19, bufferBytes, new byte[] {WriteFlashPosition.FINISH_FLASH, 0x00, 0x00});
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                System.out.println("Host answer - " + new String(answerBytes));
                System.out.println("Updating time is " + (System.currentTimeMillis() - startTime));
                return true;

            }
        };
    }

    /**
     * Same as updateDeviceFirmwareTask without progress; an empty or error reply returns false.
     */
    public  boolean updateDeviceFirmware(byte[] firmwareBytes) {

        short bufferSize = 0x1000;
        byte[] bufferBytes = new byte[bufferSize];
        int count = 0;
        byte[] answerBytes = new byte[] {0x00};

        // Same block loop as the task version, with the reused buffer and START_FLASH on block 0.
        while (count * bufferSize < firmwareBytes.length) {

            int copyLength = bufferSize;

            if ( (count+1) * bufferSize > firmwareBytes.length) {
                copyLength = firmwareBytes.length - count * bufferSize;
            }

            System.arraycopy(firmwareBytes, count * bufferSize, bufferBytes, 0, copyLength);

            byte positionByte = WriteFlashPosition.NEXT_FLASH;
            if (count == 0) {
                positionByte = WriteFlashPosition.START_FLASH;
            }
            try {
                answerBytes = pushCommand((byte) 19, bufferBytes, new byte[] {positionByte, 0x00, 0x00});
            } catch (Exception exception) {
                 exception.printStackTrace();
            }

            if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes)) {
                return false;
            }
            else System.out.println("Host answer - " + new String(answerBytes));
            count++;
            System.out.println("Was written " + count * bufferSize + " bytes from " + firmwareBytes.length);
        }
        // The finish block's reply is printed but does not affect the returned true.
        bufferBytes = new byte[bufferSize];
        try {
            answerBytes = pushCommand((byte) 19, bufferBytes, new byte[] {WriteFlashPosition.FINISH_FLASH, 0x00, 0x00});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.out.println("Host answer - " + new String(answerBytes));
        return true;
    }

    /**
     * Instance counterpart of the static pushCommand, with the same defaults. It uses the already
     * open port through the flushing exchange and leaves the port open. Short or unparsable
     * replies come back as empty arrays through getDataFromCommand, and a null port also gives an
     * empty array.
     */
    private byte[] pushCommand( byte commandId, byte[] dataBytes, byte[] parameters) throws Exception {
        if(serialPort != null) {
          if(dataBytes == null )
                dataBytes = new byte[0];
            if(parameters == null )
                parameters = new byte[] {0x01, 0x00, 0x00};

            byte [] commandBytes = ComPortDataConverter.getByteArrayByCommand(commandId, dataBytes, parameters);
          byte [] resultBytes = writeDataToSerialPort(commandBytes);

          return getDataFromCommand(resultBytes);
        }
        return new byte[0];
    }

    public void deleteAllComplexes() throws Exception {

        // Sends command 14 and discards the reply, so the caller gets no sign of success or
        // failure.
        pushCommand((byte) 14, null,null);
    }

    public void updateConfigFile() throws Exception {

        // Command 23; the reply is discarded here as well.
        pushCommand((byte) 23, null,null);
    }

    public  void deleteAllProgramsByComplexId(long complexId) throws Exception {

        // Command 17 with the complex id as payload, in the same encoding as
        // getProgramListFileByComplexId; the reply is discarded.
        pushCommand((byte) 17, JavaBinConverter.fromUnsignedIntToBytes(complexId),null);
    }

    /**
     * Rewrites the device's complex list without the complexes whose ids appear in
     * complexModelList. For each model, the first item with a matching file number is removed; the
     * head count is then set to the number of items left, and the list goes back with command 13.
     * Returns false when the current list is empty or cannot be read, and otherwise whether the
     * device answers IsResultOk. The program files of removed complexes are not touched here.
     */
    public boolean updateComplexListFileData(List<ComplexModel> complexModelList) throws Exception {
        ComplexListFileData complexListFileData = null;
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
        try {
            byte[] answerBytes = getComplexListFileData();
            System.out.println(new String(answerBytes));
            if(HostAnswers.IsListOfComplexEmpty(answerBytes)){
                return false;
            }
            int nameArrayLength = 15;
            if(getDeviceName().equals("SWEEPER_CT_3"))
                nameArrayLength = 20;
            complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (complexListFileData == null) return false;

        for (ComplexModel complexModel: complexModelList){
            Optional<ComplexItemBody> optionalComplexItem = complexListFileData.getItems().stream().filter(item ->
                    item.getNumberFile() == complexModel.getId()).findFirst();
           if(optionalComplexItem.isPresent() )
               complexListFileData.getItems().remove(optionalComplexItem.get());
        }
        // Keeps the head count equal to the number of items left after removal.
        complexListFileData.getFileHead().setCountItems((char) complexListFileData.getItems().size());
        byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(),null);
        String checkString = new String(checkBytes, StandardCharsets.UTF_8);
        System.out.println(checkString);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
        return  HostAnswers.IsResultOk(checkBytes);
    }


    /**
     * Replaces the programs of one existing complex. It finds the list item whose file number
     * equals the model id, deletes that complex's programs with command 17, writes the model's
     * programs afresh, and copies the new count and total time into the item. The whole list then
     * goes back with command 13. Returns quietly when the list is empty, unreadable or has no
     * matching item; the final reply is only printed.
     */
    public void updateComplexModelInDevice(ComplexModel complexModel) throws Exception {

        ComplexListFileData complexListFileData = null;
        try {
            byte[] answerBytes = getComplexListFileData();
            System.out.println(new String(answerBytes));
            if(HostAnswers.IsListOfComplexEmpty(answerBytes)){
                return ;
            }
            int nameArrayLength = 15;
            if(getDeviceName().equals("SWEEPER_CT_3"))
                nameArrayLength = 20;
            complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (complexListFileData == null) return ;
        // The longer timeout is set only after the list has been read, so that read runs with the
        // current timeout.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
        ComplexItemBody complexItemBody = null;
        // The loop does not break, so if several items share the id, the last one is used.
        for( ComplexItemBody item:  complexListFileData.getItems()){
            if( item.getNumberFile() == complexModel.getId())
                complexItemBody = item;
        }

        if (complexItemBody == null) return ;
        deleteAllProgramsByComplexId(complexItemBody.getNumberFile());

        ProgramListFileDataSweeper programListFileData = writeProgramModelListToDeviceSweeper(complexItemBody.getNumberFile(), complexModel.getChildList(), complexModel.isForOnePatient(), complexModel.getPolarityPercentTime());
        complexItemBody.setCountFreq((char) programListFileData.getItems().size());
        complexItemBody.setFullTime(programListFileData.getInfoSave().getFullTime());

            byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(), null);
            String checkString = new String(checkBytes, StandardCharsets.UTF_8);
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
            System.out.println(checkString);

    }

    /**
     * Appends complexes to the device list. It reads the current list, or starts an empty one when
     * the device reports none or returns nothing. Each model gets a unique name in every language
     * and the next free file number, and its programs are written first if withChild is set. The
     * head is then rebuilt with the next free number and the item count, items are sorted by their
     * name in the current UI language, and the list is sent with command 13; the raw reply is
     * returned. Read errors are rethrown before anything is written.
     */
    public byte[] writeComplexModelToDevice(List<ComplexModel> complexModelList, boolean withChild) throws Exception {
        ComplexListFileData complexListFileData = null;
        try {
            System.out.println("Get complex list file date");
            byte[] answerBytes = getComplexListFileData();
            System.out.println("Get Complex list answer bytes " + Arrays.toString(answerBytes));
            if(HostAnswers.IsListOfComplexEmpty(answerBytes) || answerBytes.length == 0){
                System.out.println("Create empty complex list ");
                complexListFileData = new ComplexListFileData();
            } else {
                System.out.println("Read complex list");
                int nameArrayLength = 15;
                if (getDeviceName().equals("SWEEPER_CT_3"))
                    nameArrayLength = 20;
                complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);
            }
        } catch (Exception exception) {
            throw exception;
        }

        if (complexListFileData == null){
            System.out.println("Get complex list file date is null");
            return new byte[0];
        }
        for(ComplexItemBody complexItemBody : complexListFileData.getItems()) {
            complexItemBody.checkNamesOffsets();
        }
        // File numbers start at 10 or more. A head value of 3 gives 10; with a head of 12, two new
        // complexes get 12 and 13 and the head is saved as 14.
        long numLastFile = complexListFileData.getFileHead().getNumLastFile();
        if (numLastFile < 10L) numLastFile = 10L;
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);
        for (ComplexModel complexModel : complexModelList) {

            // Runs before conversion so the renamed names end up in the item; it also changes the
            // model's own names array.
            checkSameComplexName(complexListFileData, complexModel);
            ComplexItemBody complexItemBody = ComPortDataConverter.complexModelToBodyItem(complexModel);
            complexItemBody.setNumberFile(numLastFile);
            // With children, the program list file is written first, and the item records what
            // that file holds, which can be fewer programs than the model has if the size cap cut
            // the list. Without children, count and time come from the model.
            if (withChild){
                System.out.println("Write program list");
                ProgramListFileDataSweeper programListFileData = writeProgramModelListToDeviceSweeper(numLastFile, complexModel.getChildList(), complexModel.isForOnePatient(), complexModel.getPolarityPercentTime());
                System.out.println("Program list was written");
                complexItemBody.setCountFreq((char) programListFileData.getItems().size());
                complexItemBody.setFullTime(programListFileData.getInfoSave().getFullTime());
            } else {
                complexItemBody.setCountFreq((char) complexModel.getChildList().size());
                complexItemBody.setFullTime(complexModel.getFullTime());
            }

            complexListFileData.getItems().add(complexItemBody);
            numLastFile++;
        }

        complexListFileData.setFileHead(new FileHead(numLastFile, (char) complexListFileData.getItems().size()));
        int currentLanguageIndex = Languages.getLanguageIndex(I18N.getLocale());
        // Sorting happens after numbering, so file numbers are not tied to list order; the
        // Collator orders names by the locale's collation rules.
        complexListFileData.getItems().sort(Comparator.comparing(complexItemBody->complexItemBody.getNames()[currentLanguageIndex], Collator.getInstance(I18N.getLocale())));
        System.out.println("Write complex file date");
        byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(), null);
        String checkString = new String(checkBytes, StandardCharsets.UTF_8);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);
        System.out.println(checkString);
        return checkBytes;
    }

    /**
     * For each language slot with a non-empty name, appends a counter until no list item has the
     * same name in that slot. Base becomes Base(1), and if that is taken too, (1) is replaced to
     * give Base(2), and so on. Items added earlier in the same writeComplexModelToDevice call are
     * already in the list, so they are compared too.
     */
    private void checkSameComplexName(ComplexListFileData complexListFileData, ComplexModel complexModel) {
        for (int i = 0; i < complexModel.getNamesArray().length; i++) {
            String currentName = complexModel.getNamesArray()[i];
            if (!currentName.isEmpty()) {

                boolean hasSameName = true; byte nameCounter = 1;
                while (hasSameName) {
                    hasSameName = false;

                    for (ComplexItemBody complexFileData : complexListFileData.getItems()) {
                        if (complexFileData.getNames()[i].equals(currentName)) {
                            hasSameName = true;
                            if (nameCounter == 1) {
                                currentName = currentName + "(" + nameCounter + ")";
                            } else {
                                currentName = currentName.replace("(" + (nameCounter-1) + ")", "(" + nameCounter + ")");
                            }
                            nameCounter ++;
                            break;
                        }

                    }

                }
                complexModel.getNamesArray()[i] = currentName;
            }
        }
    }

    /**
     * Builds the Sweeper program list file for one complex and sends it with command 15. The
     * firmware version defaults to 140 when SOFT VERSION is missing or cannot be parsed. Programs
     * are converted in order and added while the running size plus the file head still fits in
     * DataBufferSize. The first program that would overflow stops the loop, and it and all later
     * ones are left out. The returned object holds exactly what was sent, and the device reply is
     * only printed.
     */
    public ProgramListFileDataSweeper writeProgramModelListToDeviceSweeper(long complexId, List<ProgramModel> programModelList, boolean forOnePerson, byte polarityPercentTime) throws Exception {

        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper();
        long fullSize = 0L;
        char programsCount = 0;
        char fullTime = 0;
        int fwVersion = 140;
        if (deviceInformation.get("SOFT VERSION") != null) {
            try {
                fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
            } catch (Exception exception) {
                System.out.println("Get device soft version exception -  " + exception.getMessage());
            }

        }

        System.out.println("Device name - " + getDeviceName() + " soft version - " + fwVersion);
            for (ProgramModel programModel : programModelList) {
                // A program-level pause is moved onto the program's last frequency before
                // conversion; this changes the caller's frequency model.
                if (programModel.getPauseValue() > 0 && !programModel.getChildList().isEmpty()) {
                   programModel.getChildList().get(programModel.getChildList().size() - 1).setPauseValue(programModel.getPauseValue());
                }
            ProgramItemBodySweeper programItemBody = ComPortDataConverter.programModelToBodyItemSweeper(programModel, getDeviceName(), fwVersion);
            programItemBody.setNumberFile(complexId);

                // Only SWEEPER_CT_3 items carry the generator type bit mask computed from the
                // frequencies.
                if (getDeviceName().equals("SWEEPER_CT_3"))
                    programItemBody.setGeneratorType(getGeneratorType(programModel.getChildList()));

            // Example: with 25000 bytes already taken and a 700-byte item, 25700 alone already
            // exceeds 25580, so this item and the rest are dropped.
            if (fullSize + programItemBody.getSize() + ProgramListFileData.ProgramFileHeadSize > DataBufferSize) {
                break;
            }
            fullSize = fullSize + programItemBody.getSize();
            // fullTime is a char, so the sum wraps past 65535.
            fullTime +=  programItemBody.getFullTime();
            programListFileData.getItems().add(programItemBody);
                programsCount++;
            }
        // Both branches set the same signature. Only the default branch sets TimeFreqSw to 1 for a
        // one-person complex, and getProgramListByComplexIdSweeper reads that back as its map key.
        switch (getDeviceName()) {
            case "SWEEPER_CT_3":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_300);
                break;
            default:
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_300);
                if(forOnePerson) programListFileData.getInfoSave().setTimeFreqSw((byte)1);
                break;
        }
        // The head takes the complex id and the count of programs actually included.
        programListFileData.setFileHead(new FileHead(complexId, programsCount));
        programListFileData.getInfoSave().setFullTime(fullTime);
        programListFileData.getInfoSave().setTimePol(polarityPercentTime);
        // The total size is the sum of the included item sizes plus the head size.
        programListFileData.setFullSize(fullSize + ProgramListFileData.ProgramFileHeadSize);

            byte[] writeBytes = programListFileData.getBytes();

            System.out.println("Program list file by complex " + complexId + " size is " + writeBytes.length);
            byte[] answerBytes = pushCommand((byte) 15, writeBytes,null);
            String answerString = new String(answerBytes, StandardCharsets.UTF_8);
            System.out.println("Answer after write program file " + answerString);
        return programListFileData;
    }

    /**
     * Returns a bit mask built from third-channel data only. A frequency counts when its
     * third-channel value and duration are positive and its output type is not 5; output type 3
     * sets 0x08 and type 1 sets 0x04. For example, one frequency of type 3 and one of type 1 give
     * 0x0C, and an empty list gives 0. The loop stops early once both bits are found.
     */
    public byte getGeneratorTypeForPartner(List<FrequencyModel> frequencyModelList){

        byte gTypeInductorExternal = 0x04;
        byte gTypeInductorInternal = 0x08;
        byte resultByte = 0x00;

        boolean inductorExternal = false, inductorInternal = false;

        for (FrequencyModel frequencyModel : frequencyModelList)
        {
            if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0.0 && frequencyModel.getThirdChannelDuration() > 0 && frequencyModel.getOutputTypeThirdChannelValue() != 5) {
                if (frequencyModel.getOutputTypeThirdChannelValue() == 3) {
                    inductorInternal = true;
                }
                if (frequencyModel.getOutputTypeThirdChannelValue() == 1) {
                    inductorExternal = true;
                }
            }
            if (inductorInternal && inductorExternal) {
                break;
            }
        }

        if (inductorInternal) {
            resultByte |=  gTypeInductorInternal;
        }

        if (inductorExternal) {
            resultByte |=  gTypeInductorExternal;
        }

        return resultByte;
    }

    /**
     * Extends the same mask with the electrode channels. Channel 1 with positive value and
     * duration and a polarity other than 3 sets 0x01. Channel 2 with positive value and duration
     * and an output type other than 5 sets 0x02. The third channel sets 0x08 or 0x04 as in
     * getGeneratorTypeForPartner. Finding all four gives 0x0F, the only case in which the loop
     * stops early.
     */
    public byte getGeneratorType(List<FrequencyModel> frequencyModelList){

        byte gTypeElectrodeChannel1 = 0x01;
        byte gTypeElectrodeChannel2 = 0x02;
        byte gTypeInductorExternal = 0x04;
        byte gTypeInductorInternal = 0x08;
        byte resultByte = 0x00;

        boolean electrodeChannel1 = false, electrodeChannel2 = false, inductorExternal = false, inductorInternal = false;

        for (FrequencyModel frequencyModel : frequencyModelList)
        {
            if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0.0 && frequencyModel.getFirstChannelDuration() > 0 && frequencyModel.getPolarityValue() != 3) {
                electrodeChannel1 = true;
            }
            if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > 0.0 && frequencyModel.getSecondChannelDuration() > 0 && frequencyModel.getOutputTypeSecondChannelValue() != 5) {
                electrodeChannel2 = true;
            }
            if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0.0 && frequencyModel.getThirdChannelDuration() > 0 && frequencyModel.getOutputTypeThirdChannelValue() != 5) {
                if (frequencyModel.getOutputTypeThirdChannelValue() == 3) {
                    inductorInternal = true;
                }
                if (frequencyModel.getOutputTypeThirdChannelValue() == 1) {
                    inductorExternal = true;
                }
            }
            if (electrodeChannel1 && electrodeChannel2 && inductorInternal && inductorExternal) {
                break;
            }
        }

        if (electrodeChannel1) {
            resultByte |=  gTypeElectrodeChannel1;
        }

        if (electrodeChannel2) {
            resultByte |= gTypeElectrodeChannel2;
        }

        if (inductorInternal) {
            resultByte |=  gTypeInductorInternal;
        }

        if (inductorExternal) {
            resultByte |=  gTypeInductorExternal;
        }

        return resultByte;
    }

    /**
     * Builds a Sweeper program list as writeProgramModelListToDeviceSweeper does, but for a
     * session. Item file numbers and the head use the session id, total time comes from
     * ProgramModelService rather than from the items, and the file goes out with command 27 with
     * the session id as first parameter. SOFT VERSION has no fallback here, so a missing key
     * throws before anything is sent. The signature is set only for SWEEPER_CT_3, TimeFreqSw is
     * never set, and the raw reply is returned.
     */
    public byte[] writeProgramModelListToDeviceSessionSweeper(byte sessionId, List<ProgramModel> programModelList) throws Exception {

        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper();
        long fullSize = 0;
        char programsCount = 0;

        char fullTime = 0;
        int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, MAX_TIME_OUT, 0);

        for (ProgramModel programModel : programModelList) {
            if (programModel.getPauseValue() > 0 && programModel.getChildList().size() > 0) {
                programModel.getChildList().get(programModel.getChildList().size() - 1).setPauseValue(programModel.getPauseValue());
            }
            ProgramItemBodySweeper programItemBody = ComPortDataConverter.programModelToBodyItemSweeper(programModel, getDeviceName(), fwVersion);
            programItemBody.setNumberFile(sessionId);
            if (getDeviceName().equals("SWEEPER_CT_3"))
                programItemBody.setGeneratorType(getGeneratorType(programModel.getChildList()));
            // Same size cap as the complex variant: the first program that would push the file
            // past DataBufferSize ends the list.
            if (fullSize + programItemBody.getSize() + ProgramListFileData.ProgramFileHeadSize > DataBufferSize) {
                break;
            }
            fullSize = fullSize + programItemBody.getSize();
            fullTime += ProgramModelService.getProgramTimeSec(programModel);
            programListFileData.getItems().add(programItemBody);
            programsCount++;
        }
        switch (getDeviceName()) {
            case "SWEEPER_CT_3":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_300);
                break;
            default:
                break;
        }
        programListFileData.setFileHead(new FileHead(sessionId, programsCount));
        programListFileData.getInfoSave().setFullTime(fullTime);
        programListFileData.setFullSize(fullSize + ProgramListFileData.ProgramFileHeadSize);

        byte[] writeBytes = programListFileData.getBytes();

        System.out.println("Program list file by complex " + sessionId + " size is " + writeBytes.length);
        byte[] answerBytes = pushCommand((byte) 27, writeBytes, new byte[]{sessionId, 0x00, 0x00});
        String answerString = new String(answerBytes, StandardCharsets.UTF_8);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIME_OUT, 0);

        System.out.println(answerString);
            return answerBytes;
        }

    /**
     * A null port reports true; otherwise the library's closePort result is returned. The
     * disconnect listener may already have closed the port.
     */
    public boolean closeSerialPort(){
        if (serialPort == null) return true;
            return serialPort.closePort();
    }
}
