/*
 * Keeps the game's settings and ghost race recordings in one record store, loads packed resources
 * from the jar, and switches between screens. The constructor calls ensureStore first, which on an
 * empty store creates record 1 for settings plus six one-byte placeholder records, and then either
 * writes default settings or reads the saved ones. Ghost records are addressed as slotIndex + 1
 * and hold a header followed by every tenth path sample; loading fills the gaps by linear
 * interpolation. Resource readers parse im.bin, bin.bin, lev.bin and txt.bin into static fields of
 * GameCanvas and MenuCanvas, and showScreen drops every screen reference before making the chosen
 * one current.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet {
    /**
     * These three flags and the three text buffers below make up the settings record, written in
     * this order by saveSettings and read back in the same order by loadSettings.
     */
    public static boolean musicEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = false;
    public static StringBuffer playerName = new StringBuffer("");
    public static StringBuffer gameTitle = new StringBuffer("");
    public static StringBuffer hintText = new StringBuffer("");
    /**
     * Name stored in each ghost record header; saveGhostRecord writes it and loadGhostRecord
     * clears and refills it.
     */
    public static StringBuffer ghostName = new StringBuffer("");
    public static int helpPage = 0;
    public static int track = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_FIRST = 1;
    public static final int STATE_GAME = 10;
    GameCanvas raceScreen = null;
    public static final int SCREEN_RACE = 0;
    MenuCanvas menuScreen = null;
    public static final int SCREEN_MENU = 1;
    GameMenu gameMenuScreen = null;
    public static final int SCREEN_GAME_MENU = 3;
    HelpCanvas helpScreen = null;
    public static final int SCREEN_HELP = 4;
    /**
     * Set together with hasError when writing a ghost record fails; the text is
     * GameCanvas.strings[6], when strings are loaded, followed by the exception text.
     */
    public static StringBuffer errorMessage = new StringBuffer("");
    public static boolean hasError = false;
    public static final int STATE_SCORE = 2;
    public static final int STATE_CREDITS = 6;
    /**
     * startApp runs again after every resume, so this flag makes only the first call build the
     * menu.
     */
    boolean firstLaunch = true;
    public static int raceMode = 0;
    public static final int MAX_LEVEL_COUNT = 27;
    /**
     * Both stay -1 until refreshStoreSize succeeds and are reset to -1 whenever it fails.
     */
    public static int storeSize = -1;
    public static int storeAvailable = -1;
    public static boolean showResults = false;
    public static int transferCount = 0;
    public midlet() {
        // Must run first: saveSettings opens the store without creating it and calls setRecord(1),
        // which fails unless record 1 already exists.
        boolean freshStore = ensureStore();
        // a freshly created store gets the default settings written, otherwise the saved ones are read
        if (freshStore) {
            saveSettings();
        }
        else {
            loadSettings();
        }
    }
    /**
     * Every failure is swallowed, so a failed write just leaves the previous settings in place.
     */
    public static void saveSettings() {
        RecordStore recordstore=null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(musicEnabled);
            dataoutputstream.writeBoolean(soundEnabled);
            dataoutputstream.writeBoolean(vibrateEnabled);
            dataoutputstream.writeUTF(playerName.toString());
            dataoutputstream.writeUTF(gameTitle.toString());
            dataoutputstream.writeUTF(hintText.toString());
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            // record 1 is the settings record created by ensureStore.
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
	    bytearrayoutputstream.close();
	    bytearrayoutputstream=null;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {}
        // Closes a store left open when an exception skipped the close above; after a normal close
        // this second close throws and is ignored.
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {}
        recordstore=null;
    }
    /**
     * Reports the store's used and free bytes, or -1 for both if the store cannot be opened.
     */
    public static void refreshStoreSize() {
        RecordStore recordstore=null;
        try {
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            storeSize=recordstore.getSize();
            storeAvailable=recordstore.getSizeAvailable();
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            storeSize=-1;
            storeAvailable=-1;
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
    	    recordstore=null;
        }
        catch(Exception exception) {
	    recordstore=null;
        }
        recordstore=null;
    }

    // stores every tenth sample as two char/byte pairs: the alternative or the own path first, then the own path
    public static void saveGhostRecord(int slotIndex, char ghostPathAReal[], byte ghostPathBReal[], char ghostPathA[], byte ghostPathB[], int timeValue, int scoreValue) {
	// A negative score selects the real path for both pairs of each entry instead of the
	// alternative one.
	boolean autoFlag=false; if (scoreValue<0) autoFlag=true;
        int sampleStep=10;
        RecordStore recordstore=null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Header is the real path length, then the score, then the time; loadGhostRecord reads
            // the second int into GameMenu.ghostTime and the third into GameMenu.bestFinish.
            dataoutputstream.writeInt(ghostPathBReal.length);
            dataoutputstream.writeInt(scoreValue);
            dataoutputstream.writeInt(timeValue);
            dataoutputstream.writeUTF(ghostName.toString());
            // Each entry is 6 bytes (char, byte, char, byte); a path of 25 samples stores j = 0,
            // 10, 20, giving 18 bytes after the header.
            for(int j = 0; j < ghostPathAReal.length; j += sampleStep) {
                if (autoFlag) {
                    dataoutputstream.writeChar(ghostPathAReal[j]);
                    dataoutputstream.writeByte(ghostPathBReal[j]);
                } else {
                    dataoutputstream.writeChar(ghostPathA[j]);
                    dataoutputstream.writeByte(ghostPathB[j]);
                }
                dataoutputstream.writeChar(ghostPathAReal[j]);
                dataoutputstream.writeByte(ghostPathBReal[j]);
            }
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            // Overwrites an existing record, so the slot must already have been created by
            // ensureStore.
            recordstore.setRecord(slotIndex + 1, abyte0, 0, abyte0.length);
	    bytearrayoutputstream.close();
	    bytearrayoutputstream=null;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            // Unlike the settings writers, a failure here is reported through hasError and
            // errorMessage.
            hasError = true;
            errorMessage.setLength(0);
            if(GameCanvas.strings!=null) errorMessage.append(GameCanvas.strings[6]);
            errorMessage.append(exception.toString());
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        recordstore=null;
    }

    // same record layout, but the first pair of each entry comes from an already sampled path
    public static void saveGhostRecordSampled(int slotIndex, char fullPathA[], byte fullPathB[], char sampledPathA[], byte sampledPathB[], int timeValue, int scoreValue, int pathLength, StringBuffer name) {
        RecordStore recordstore=null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The length is passed in because both arrays here may be shorter than the path it
            // describes.
            dataoutputstream.writeInt(pathLength);
            dataoutputstream.writeInt(scoreValue);
            dataoutputstream.writeInt(timeValue);
            dataoutputstream.writeUTF(name.toString());
            for(int j = 0; j < sampledPathA.length; j++) {
                dataoutputstream.writeChar(sampledPathA[j]);
                dataoutputstream.writeByte(sampledPathB[j]);
                // Reads the full path at 10 * j, so it needs at least 10 * (sampledPathA.length -
                // 1) + 1 entries; a shorter array throws and is reported through hasError.
                dataoutputstream.writeChar(fullPathA[10 * j]);
                dataoutputstream.writeByte(fullPathB[10 * j]);
            }
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            recordstore.setRecord(slotIndex + 1, abyte0, 0, abyte0.length);
	    bytearrayoutputstream.close();
	    bytearrayoutputstream=null;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            hasError = true;
            errorMessage.setLength(0);
            if(GameCanvas.strings!=null) errorMessage.append(GameCanvas.strings[6]);
            errorMessage.append(exception.toString());
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        recordstore=null;
    }

    /**
     * With noData set only the header and name are read and the arrays are left untouched.
     */
    public static void loadGhostRecord(int slotIndex, char ghostPathA[], byte ghostPathB[], boolean noData, boolean flagAlt) {
        int sampleStep=10;
        RecordStore recordstore=null;
        try {
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            byte abyte0[] = recordstore.getRecord(slotIndex + 1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            GameMenu.ghostLength = datainputstream.readInt();
            GameMenu.ghostTime = datainputstream.readInt();
            GameMenu.bestFinish = datainputstream.readInt();
            ghostName.setLength(0);
            ghostName.append(datainputstream.readUTF());
            if(!noData) {
                // Only every tenth index is filled from the record; with flagAlt false the second
                // pair is read and discarded, with it true the second pair overwrites the first.
                for(int j = 0; j < ghostPathA.length; j += sampleStep) {
                    ghostPathA[j] = datainputstream.readChar();
                    ghostPathB[j] = datainputstream.readByte();
                    if (!flagAlt) {
                        datainputstream.readChar();
                        datainputstream.readByte();
                    } else {
                        ghostPathA[j]=datainputstream.readChar();
                        ghostPathB[j]=datainputstream.readByte();
                    }
                }
                // linear interpolation between the stored samples
                int endIndex = ((ghostPathA.length-1)/sampleStep)*sampleStep;
                // Example: at i = 13 the block is 1 and the offset 3, so with A[10] = 100 and
                // A[20] = 130 the value is 100 + 30 * 3 / 10 = 109; division truncates toward
                // zero, so a difference of -7 adds -2.
                for(int i = 0; i < endIndex; i++) {
                    int blockOffset = i % sampleStep;
                    int blockIndex = i / sampleStep;
                    if(blockOffset != 0) {
                        ghostPathA[i] = (char)(ghostPathA[sampleStep * blockIndex] + ((ghostPathA[sampleStep * (blockIndex + 1)] - ghostPathA[sampleStep * blockIndex]) * blockOffset) / sampleStep);
                        ghostPathB[i] = (byte)(ghostPathB[sampleStep * blockIndex] + ((ghostPathB[sampleStep * (blockIndex + 1)] - ghostPathB[sampleStep * blockIndex]) * blockOffset) / sampleStep);
                    }
                }
            }
            datainputstream.close();
	    datainputstream=null;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            // Both values are set to -1000 on any failure, including a record shorter than the
            // array expects, while ghostLength and already filled path entries keep what was read.
            GameMenu.ghostTime=-1000;
            GameMenu.bestFinish=-1000;
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
    	recordstore=null;
    }
    /**
     * Failures are swallowed; values read before the failing field are kept, the rest keep their
     * old values.
     */
    public static void loadSettings() {
        RecordStore recordstore = null;
        try {
            recordstore=RecordStore.openRecordStore("rms_ghosts",false);
            byte abyte0[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            musicEnabled = datainputstream.readBoolean();
            soundEnabled = datainputstream.readBoolean();
            vibrateEnabled = datainputstream.readBoolean();
            // All three buffers are cleared before any text is read, so a failed readUTF leaves
            // the later ones empty.
            playerName.setLength(0);
            gameTitle.setLength(0);
            hintText.setLength(0);
            playerName.append(datainputstream.readUTF());
            gameTitle.append(datainputstream.readUTF());
            hintText.append(datainputstream.readUTF());
            datainputstream.close();
	    datainputstream=null;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        recordstore=null;
    }
    /**
     * Returns true only when the store had no records and the defaults were just added.
     */
    public static boolean ensureStore() {
        boolean flag=false;
        RecordStore recordstore = null;
        try {
            recordstore=RecordStore.openRecordStore("rms_ghosts",true);
            // Only the first byte of this buffer is ever written, as each placeholder record is
            // one byte long.
            byte abyte0[]=new byte[13];
            if(recordstore.getNumRecords()==0) {
                flag=true;
                // Record IDs in a new store start at 1, so this creates the settings record 1 and
                // the loop adds records 2 to 7.
                recordstore.addRecord(abyte0, 0, 1);
                abyte0[0]=0;
                for(int i=0;i<6;i++) recordstore.addRecord(abyte0,0,1);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        if(recordstore!=null) try {
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        recordstore=null;
	return flag;
    }
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    // im.bin holds entries of the form "name;size;" followed by the image bytes
    public Image loadImage(String s) {
        byte abyte0[]=null;
        InputStream inputstream=null;
        char c=0;
        int i=0;
        StringBuffer stringbuffer = new StringBuffer("");
        StringBuffer stringbuffer1 = new StringBuffer("");
        try {
            inputstream=getClass().getResourceAsStream("/im.bin");
            do {
                stringbuffer.setLength(0);
                stringbuffer1.setLength(0);
                do {
                    c=(char)inputstream.read();
                    if(c==';')	break;
                    stringbuffer.append(c);
                } while(true);
                do {
                    c=(char)inputstream.read();
                    if(c==';')	break;
                    stringbuffer1.append(c);
                } while(true);
                // The size lets non-matching entries be skipped without reading their bytes.
                i=Integer.parseInt(stringbuffer1.toString());
                if(s.equals(stringbuffer.toString())) {
                    abyte0=new byte[i];
                    new DataInputStream(inputstream).readFully(abyte0,0,i);
                    inputstream.close();
	    	    inputstream=null;
                    break;
                }
                skipFully(inputstream,i);
            } while(true);
        }
        catch(Exception exception) {
        }
        stringbuffer=null;
        stringbuffer1=null;
        // abyte0 is still null when no match was read, in which case this line throws
        // NullPointerException to the caller.
        Image image=Image.createImage(abyte0,0,abyte0.length);
        abyte0=null;
        return image;
    }
    public void loadBinaryData() {
        InputStream inputstream=null;
        DataInputStream datainputstream=null;
        try {
            inputstream=getClass().getResourceAsStream("/bin.bin");
            datainputstream=new DataInputStream(inputstream);
            // The grids are loaded only once; later calls open and close the resource without
            // reading it.
            if(GameCanvas.lookupTable==null) {
                // The six grids must be read in the same order they are stored in bin.bin.
                GameCanvas.lookupTable=readShortGrid(datainputstream);
                GameCanvas.tileData=readByteGrid(datainputstream);
                GameCanvas.playerSprites=readShortGrid(datainputstream);
                GameCanvas.sprites=readByteGrid(datainputstream);
                GameCanvas.particleSprites=readByteGrid(datainputstream);
                GameCanvas.imageIds=readByteGrid(datainputstream);
            }
            datainputstream.close();
	    datainputstream=null;
            inputstream.close();
	    inputstream=null;
        }
        catch(Exception exception) {
        }
    }
    /**
     * Looks up a level's value through a table of 3-byte offsets at the start of lev.bin,
     * returning -1 on any failure.
     */
    public int readLevelValue(int i) {
        int j=-1;
        DataInputStream inputstream=null;
        try {
            inputstream=new DataInputStream(getClass().getResourceAsStream("/lev.bin"));
            byte abyte0[] = new byte[4];
            // Jumps to entry i of the offset table, whose bytes form the offset b0 + 100 * b1 +
            // 10000 * b2.
            if(i>0) skipFully(inputstream,3*i);
            inputstream.readFully(abyte0,0,3);
            // After entry i, 3 * (i + 1) bytes are already consumed, so this lands at offset + 5;
            // for i = 2 and bytes 4, 1, 0 the offset is 104, the skip is 104 - 9 + 5 = 100 and the
            // stream sits at 109.
            skipFully(inputstream,abyte0[0]+100*abyte0[1]+10000*abyte0[2]-((i+1)*3)+5);
            inputstream.readFully(abyte0,0,3);
            // The value bytes combine with the first byte as the most significant part, so 1, 2, 3
            // gives 10203.
            j=abyte0[0]*10000+abyte0[1]*100+abyte0[2];
            inputstream.close();
	    inputstream=null;
        }
        catch(Exception exception) {
        }
        return j;
    }
    public void loadTextResources() {
    	// Both arrays are cleared first, so a failed read leaves them null or only the labels set;
    	// saveGhostRecord checks strings for null before using it.
    	MenuCanvas.labels=null;
    	GameCanvas.strings=null;
        InputStream inputstream=null;
        try {
            inputstream=getClass().getResourceAsStream("/txt.bin");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int count1 = datainputstream.readInt();
            MenuCanvas.labels = new String[count1];
	    for (int counter1=0; counter1<count1; counter1++) MenuCanvas.labels[counter1] = datainputstream.readUTF();
            int count2 = datainputstream.readInt();
            GameCanvas.strings = new String[count2];
	    for (int counter2=0; counter2<count2; counter2++) GameCanvas.strings[counter2] = datainputstream.readUTF();
            datainputstream.close();
	    datainputstream=null;
            inputstream.close();
	    inputstream=null;
        }
        catch(Exception exception) {
        }
    }
    // grids are stored column by column after their two dimensions
    public short[][] readShortGrid(DataInputStream datainputstream) throws Exception {
        short width = datainputstream.readShort();
        short height = datainputstream.readShort();
        // Arrays are indexed [x][y] with width as the first dimension; the file gives each y in
        // turn with all x values, so width 3 and height 2 reads [0][0], [1][0], [2][0], [0][1] and
        // so on.
        short[][] tmpGrid = new short[width][height];
        for(int i = 0; i < height; i++) {
            for(int j = 0; j < width; j++) tmpGrid[j][i] = datainputstream.readShort();
        }
        return tmpGrid;
    }
    public byte[][] readByteGrid(DataInputStream datainputstream) throws Exception {
        short width = datainputstream.readShort();
        short height = datainputstream.readShort();
        byte[][] tmpGrid = new byte[width][height];
        for(int i = 0; i < height; i++) {
            for(int j = 0; j < width; j++) tmpGrid[j][i] = datainputstream.readByte();
        }
        return tmpGrid;
    }
    // skip may move fewer bytes than asked, so it is repeated until it moves none
    static void skipFully(InputStream inputstream, long n) throws Exception {
        // A skip that moves nothing, as at end of stream, ends the loop quietly and leaves the
        // next read to fail.
        for(long k; n>0 && (k=inputstream.skip(n))>0; ) n-=k;
    }
    protected void startApp() throws MIDletStateChangeException {
        if(firstLaunch) {
            // The menu is the first screen shown.
            showScreen(SCREEN_MENU);
            firstLaunch = false;
        }
    }
    public void showScreen(int i) {
        // All screen references are dropped first so only the newly shown screen stays referenced;
        // an unknown number such as 2 only drops them and leaves the display as it was.
        raceScreen = null;
        menuScreen = null;
        helpScreen = null;
        gameMenuScreen = null;
        switch(i) {
        default:
           break;
        case SCREEN_RACE:
           raceScreen = new GameCanvas(this);
           Display.getDisplay(this).setCurrent(raceScreen);
           break;
        case SCREEN_MENU:
           menuScreen = new MenuCanvas(this);
           Display.getDisplay(this).setCurrent(menuScreen);
           break;
        case SCREEN_GAME_MENU:
           gameMenuScreen = new GameMenu(this);
           Display.getDisplay(this).setCurrent(gameMenuScreen);
           break;
        case SCREEN_HELP:
           helpScreen = new HelpCanvas(this);
           Display.getDisplay(this).setCurrent(helpScreen);
           break;
        }
    }
    protected void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
}
