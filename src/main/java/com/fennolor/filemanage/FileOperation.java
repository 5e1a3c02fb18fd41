/*
 * Converts between byte sequences held as Vector<Integer> (one byte per element) and ECGFile or
 * SPOFile objects, and writes those objects to binary files. The Analyse methods walk a read
 * position through the vector and check bounds with hasBytes. The Pack methods fill a byte array
 * in a fixed order and write it to "<nIndex>.ECG" or "<nIndex>.SPO" in a directory. PackECGFile
 * and AnalyseECGFile use the same big-endian offsets, while AnalyseSCPFile reads a different,
 * little-endian layout and fills the static ECGFile.sectionInfoList. PackSPOFile and
 * AnalyseSPOFile share the layout from byte 5 onward.
 */
package com.fennolor.filemanage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Stateless holder of static methods, except that AnalyseSCPFile writes the static
 * ECGFile.sectionInfoList.
 */
public class FileOperation {
    public FileOperation()
    {}

    /**
     * Parses a buffer of at least 9000 elements into an ECGFile and returns null when a needed
     * block lies outside the buffer. Reads the date, the 12-bit samples and the measurement fields
     * through offsets taken from a six-entry table.
     */
    public static ECGFile AnalyseSCPFile( Vector<Integer> srcByte) throws Exception{
        if( srcByte == null || srcByte.size() < 9000 )
            return null;

        ECGFile ecgFile = new ECGFile();
        // The six table entries start at offset 22 and are 10 bytes each, so the table ends at 82,
        // well inside the 9000-element minimum.
        int posSrc = 22;
        // The list is static, so each call replaces the entries left by any earlier parse.
        ECGFile.sectionInfoList.clear();
        for( int i=0; i<6;i++){
            ECGFile.sectionInfo sectionInfo = new ECGFile.sectionInfo();
            int sectionID = srcByte.get(posSrc++)&0xff;
            int Memo = srcByte.get(posSrc++)&0xff;
            sectionInfo.sectionID = sectionID;
            // Two-byte fields in this layout are little-endian: bytes 0x10, 0x02 give 0x0210 =
            // 528.
            sectionInfo.sectionLength = ((( srcByte.get(posSrc++)&0xff ) )+
                ((srcByte.get(posSrc++)&0xff ) << 8 ));
            int sectionVersionNumber = srcByte.get(posSrc++)&0xff;
            int protocolVersionNumber = srcByte.get(posSrc++)&0xff;
            sectionInfo.sectionIndex = ((( srcByte.get(posSrc++) & 0xff ) )+
                    ((srcByte.get(posSrc++)&0xff ) << 8 ));
            int encoding = srcByte.get(posSrc++)&0xff;
            int languagefield = srcByte.get(posSrc++)&0xff;
            ECGFile.sectionInfoList.add(sectionInfo);
        }
        // Entry 1's stored index locates the date block; for index 100 the read starts at 99 + 16
        // = 115.
        posSrc = (ECGFile.sectionInfoList.get(1).sectionIndex - 1)+16;
        // The block read below is 13 bytes: count, age unit, age, two-byte year, month, day, two
        // reserved bytes, precision, hour, minute, second.
        if( !hasBytes(srcByte, posSrc, 13) )
            return null;

        int NoofstatementS    =  srcByte.get(posSrc++)&0xff;
        int ageunitS          = srcByte.get(posSrc++)&0xff;
        int age               = srcByte.get(posSrc++)&0xff;
        int YY                = (( srcByte.get(posSrc++) &0xff ) )+
                ((srcByte.get(posSrc++) &0xff ) << 8 );
        int MM                = srcByte.get(posSrc++)&0xff;
        int DD                = srcByte.get(posSrc++)&0xff;
        // Month and day are padded to two digits, so month 3 and day 7 with year 2020 give
        // "2020-03-07". The year is not padded.
        String mm = "",DDD ="";
        if(MM<10)
        {
            mm=("0")+MM;

        }else{
            mm = MM+"";
        }

        if(DD<10)
        {
            DDD=("0")+DD;

        }else{
            DDD = DD+"";
        }
        ecgFile.time = YY + "-" +mm+"-"+DDD;

        int reserved1          = srcByte.get(posSrc++)&0xff;
        int reserved2          = srcByte.get(posSrc++)&0xff;
        int presesion          = srcByte.get(posSrc++)&0xff;
        int hh                 = srcByte.get(posSrc++)&0xff;
        int mi                 = srcByte.get(posSrc++)&0xff;
        int se                 = srcByte.get(posSrc++)&0xff;
        String hhh = "" ,mii = "",sss = "";
        if(hh<10){
            hhh =("0")+hh;
        }else{
            hhh = hh+"";
        }
        if(mi<10){
            mii = ("0") + mi;
        }else {
            mii = mi+"";
        }
        if(se<10){
            sss = ("0")+se;
        }else {
            sss = se+"";
        }
        // Completes the format "YYYY-MM-DD HH:MM:SS" that the Pack methods later split on the
        // space, '-' and ':'.
        ecgFile.time = ecgFile.time+" "+hhh+":"+mii+":"+sss;

        // Entry 4's block has two bytes skipped before the six-byte header (sample time, two
        // single bytes, byte length) read here.
        posSrc = (ECGFile.sectionInfoList.get(4).sectionIndex - 1)+16 +2;
        if( !hasBytes(srcByte, posSrc, 6) )
            return null;

        int samplingTimeByMS    = (( srcByte.get(posSrc++) &0xff ) )+
                ((srcByte.get(posSrc++) &0xff ) << 8 );
        int findbegin           = srcByte.get(posSrc++)&0xff;
        int fplace              = srcByte.get(posSrc++)&0xff;
        int leand               = (( srcByte.get(posSrc++) &0xff ) )+
                ((srcByte.get(posSrc++) &0xff ) << 8);
        // The length counts bytes, and each sample takes two, so an odd length leaves its last
        // byte unread.
        if( !hasBytes(srcByte, posSrc, (leand/2)*2) )
            return null;
        for( int i=0;i<leand/2;i++){
            int num   = (srcByte.get(posSrc++)&0xff)+ ((srcByte.get(posSrc++) &0xff ) << 8);
            // Only the low 12 bits are kept: bytes 0x34, 0x1F give 0x1F34, masked to 0xF34 = 3892.
            num &= 0xfff;
            ecgFile.ecgData.add(num);
        }

        posSrc = (ECGFile.sectionInfoList.get(5).sectionIndex - 1)+16;
        // Exactly 72 bytes are consumed from here: 31 up to and including nIndex, 3 single bytes,
        // 34 in the 17-pair loop and the final 4.
        if( !hasBytes(srcByte, posSrc, 72) )
            return null;


        int schedule    = srcByte.get(posSrc++)&0xff;
        int fplace1     = srcByte.get(posSrc++)&0xff;
        int avgfin      = srcByte.get(posSrc++)&0xff;
        ecgFile.nAverageHR    = (( srcByte.get(posSrc++) &0xff ) )+
                ((srcByte.get(posSrc++) &0xff ) << 8 );

        int bata        = srcByte.get(posSrc++)&0xff;
        int B           = srcByte.get(posSrc++)&0xff;
        int qrspbyte    = srcByte.get(posSrc++)&0xff;
        ecgFile.nGain   = srcByte.get(posSrc++)&0xff;

        int hfestr      = srcByte.get(posSrc++)&0xff;;
        int fsubbegin   = srcByte.get(posSrc++)&0xff;
        int resfbyte    = srcByte.get(posSrc++)&0xff;
        ecgFile.nAnalysis = srcByte.get(posSrc++)&0xff;

        int resdfbyte   = srcByte.get(posSrc++)&0xff;
        int QRS         = srcByte.get(posSrc++)&0xff;
        int ECG         = srcByte.get(posSrc++)&0xff;
        ecgFile.nMeasureMode = srcByte.get(posSrc++)&0xff;


        int rSubhfbyte   = srcByte.get(posSrc++)&0xff;
        int axisbegin    = srcByte.get(posSrc++)&0xff;
        int axisplace    = srcByte.get(posSrc++)&0xff;
        int axisbbyte   = srcByte.get(posSrc++)&0xff;

        int paxis        = srcByte.get(posSrc++)&0xff;
        int qaxis        = srcByte.get(posSrc++)&0xff;
        int taxis        = srcByte.get(posSrc++)&0xff;
        int inverrsion   = srcByte.get(posSrc++)&0xff;

        int reserved3    = srcByte.get(posSrc++)&0xff;
        int reserved4    = srcByte.get(posSrc++)&0xff;
        int reserved5    = srcByte.get(posSrc++)&0xff;
        int reserved6    = srcByte.get(posSrc++)&0xff;

        ecgFile.nIndex =  (( srcByte.get(posSrc++) &0xff ) )+
                ((srcByte.get(posSrc++) &0xff ) << 8 );


        int qrspByteFre   = srcByte.get(posSrc++)&0xff;
        int qrspByteCycle   = srcByte.get(posSrc++)&0xff;
        int qrspByteTime   = srcByte.get(posSrc++)&0xff;
        // The 17 byte pairs are read only to advance the position.
        for( int i =0; i<17; i++){
            int ImpDur = srcByte.get(posSrc++)&0xff;
            int ldel = srcByte.get(posSrc++)&0xff;
        }

        int afilt       = srcByte.get(posSrc++)&0xff;
        int bfilt       = srcByte.get(posSrc++)&0xff;
        int cfilt       = srcByte.get(posSrc++)&0xff;
        ecgFile.nSmoothingMode    = srcByte.get(posSrc++)&0xff;

        return ecgFile;
    }

    /**
     * Writes ecgFile as a fixed 10040-byte file named from nIndex in directory Addr, replacing any
     * existing file of that name. The layout matches the offsets AnalyseECGFile reads.
     */
    public static void PackECGFile(ECGFile ecgFile,String Addr)throws Exception{

        // Null or empty arguments, or an Addr that is an existing regular file, make the method
        // return without writing anything.
        if(ecgFile ==null ||Addr ==null||Addr.equals("")){
            new NullPointerException();
            return;
        }
        File saveFile = new File(Addr);             //存放路径的目录
        if(saveFile.exists())
        {
            if(saveFile.isFile()){
                new Exception("Addr is not a directory");
                return;
            }
        }else{
            // mkdir creates only the last directory level. Its result is not checked, so if it
            // fails the FileOutputStream constructor below throws.
            saveFile.mkdir();
        }
        
        String filename = ecgFile.nIndex+".ECG";           //命名文件名
        File saveEcgFile = new File(saveFile.getPath()+"/"+filename);
        // An existing file with that name is replaced; if it cannot be deleted, the call throws.
        if(saveEcgFile.exists()){
            if(saveEcgFile.delete()){
                saveEcgFile.createNewFile();
            }else{
                throw new Exception(saveEcgFile.getPath()+" is exist");
            }
        }
        // The array starts all zero, so every byte not explicitly set, including the 20 bytes
        // after the final block, is written as zero.
        byte[] srcData = new byte[10040];
        int posData = 0;
        // Bytes 0 to 22 are a fixed prefix written as given. unitType goes to byte 23, which
        // AnalyseECGFile reads back directly.
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x10;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x10;
        srcData[posData++] = 0x02;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x02;
        srcData[posData++] = 0x10;
        srcData[posData++] = 0x23;
        srcData[posData++] = 0x28;
        srcData[posData++] = 0x25;
        srcData[posData++] = 0x38;
        srcData[posData++] = 0x02;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x01;
        srcData[posData++] = 0x01;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x00;
        srcData[posData++] = (byte) ecgFile.unitType;
        for( int i=0;i<30; i++){
            srcData[posData++] = 0x00;
        }
        // time must have the form "Y-M-D H:M:S". Otherwise split or Integer.valueOf throws and the
        // exception leaves this method, after the target file may already have been recreated
        // empty.
        String[] saveDateS = ecgFile.time.split(" ");
        String saveDate = saveDateS[0];
        // The date starts at byte 54 with a big-endian year: 2020 = 0x07E4 is written as 0x07,
        // 0xE4.
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[0])>>> 8);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[0]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[1]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[2])& 0xff);
        String saveTime = saveDateS[1];
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[0])& 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[1])& 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[2])& 0xff);


        // Bytes 61 to 69 hold the measurement fields. nIndex and nAverageHR are big-endian, and
        // byte 66 is zero.
        srcData[posData++] = (byte) (ecgFile.nMeasureMode);

        srcData[posData++] = (byte) (ecgFile.nIndex >>> 8);
        srcData[posData++] = (byte) (ecgFile.nIndex & 0xff);

        srcData[posData++] = (byte) (ecgFile.nGain);
        srcData[posData++] = (byte) (ecgFile.nSmoothingMode);
        srcData[posData++] = (byte) (0x00);
        srcData[posData++] = (byte) (ecgFile.nAverageHR>>> 8);
        srcData[posData++] = (byte) (ecgFile.nAverageHR & 0xff);

        srcData[posData++] = (byte) (ecgFile.nAnalysis);
        // The 200-, 42-, 1- and 195-byte zero blocks fill bytes 70 to 507, matching the blocks
        // AnalyseECGFile skips, so samples begin at byte 508.
        for(int i=0; i<200;i++){
            srcData[posData++] = (byte) 0;
        }
        for(int i=0; i<42;i++){
            srcData[posData++] = (byte) 0;
        }
        srcData[posData++] = (byte) 0;
        for(int i=0; i<60;i++){
            srcData[posData++] = (byte) 0;
        }
        for(int i=0; i<60;i++){
            srcData[posData++] = (byte) 0;
        }
        for(int i=0; i<75;i++){
            srcData[posData++] = (byte) 0;
        }

        // Exactly 4500 samples are written big-endian (high byte first), so 3892 becomes 0x0F,
        // 0x34 and fills bytes 508 to 9507.
        for(int i = 0; i < 4500; i++){

            try{
                int a=(ecgFile.ecgData.get(i) >>> 8)&0xff;
                srcData[posData++] = (byte) a;
                a=ecgFile.ecgData.get(i) & 0xff;
                srcData[posData++] = (byte) a;


            }catch (IndexOutOfBoundsException e){
                // When ecgData holds fewer than 4500 values, the first missing index ends the
                // loop. The remaining sample bytes stay zero because the array was
                // zero-initialised.
                for(int j=0; j<4500-i;j++){
                    srcData[posData++] = (byte) 0;
                }
                break;
            }

        }

        for(int i=0; i<512;i++){
            srcData[posData++] = (byte) 0;
        }

        // The whole 10040-byte array is written, whatever the sample count.
        FileOutputStream outputStream = new FileOutputStream(saveEcgFile);
        if(outputStream != null) {
            outputStream.write(srcData);
            outputStream.close();
        }
    }


    /**
     * Reads the layout PackECGFile writes, using fixed offsets only. The 10000-element minimum
     * covers every read, the last at index 9507, so no further bounds checks are needed.
     */
    public static ECGFile AnalyseECGFile( Vector<Integer> srcByte) {
        if( srcByte == null || srcByte.size() < 10000 )
            return null;

        ECGFile ecgFile = new ECGFile();

        // The date and time fields start at byte 54. unitType is read separately from byte 23.
        int posSrc = 54;
        ecgFile.unitType = srcByte.get(23)&0xff;
        // Two-byte fields here are big-endian, the reverse of AnalyseSCPFile.
        int YY = ((( srcByte.get(posSrc++) &0xff ) <<8)+
                (srcByte.get(posSrc++) &0xff ) );
        int MM = srcByte.get(posSrc++)&0xff;
        int DD = srcByte.get(posSrc++)&0xff;
        String mm = "",DDD ="";
        if(MM<10)
        {
            mm=("0")+MM;

        }else{
            mm = MM+"";
        }

        if(DD<10)
        {
            DDD=("0")+DD;

        }else{
            DDD = DD+"";
        }

        ecgFile.time = YY + "-" +mm+"-"+DDD+" ";
        int hh = srcByte.get(posSrc++)&0xff;
        int mi = srcByte.get(posSrc++)&0xff;
        int se = srcByte.get(posSrc++)&0xff;
        String hhh = "" ,mii = "",sss = "";
        if(hh<10){
            hhh =("0")+hh;
        }else{
            hhh = hh+"";
        }
        if(mi<10){
            mii = ("0") + mi;
        }else {
            mii = mi+"";
        }
        if(se<10){
            sss = ("0")+se;
        }else {
            sss = se+"";
        }
        ecgFile.time = ecgFile.time+hhh+":"+mii+":"+sss;

        ecgFile.nMeasureMode = srcByte.get(posSrc++)&0xff;

        ecgFile.nIndex = ((( srcByte.get(posSrc++) &0xff ) <<8)+ (srcByte.get(posSrc++) &0xff ) );

        ecgFile.nGain = ( srcByte.get(posSrc++)&0xff );

        ecgFile.nSmoothingMode = (srcByte.get(posSrc++) &0xff );

        int smt1    = srcByte.get(posSrc++)&0xff;

        ecgFile.nAverageHR = ((( srcByte.get(posSrc++) &0xff ) <<8)+ (srcByte.get(posSrc++) &0xff ) );

        ecgFile.nAnalysis = (srcByte.get(posSrc++)&0xff );

        // The 200, 42, 1 and 195 bytes are read only to advance the position to the samples at
        // byte 508.
        for(int i = 0;i < 200; i++){
            int filename = srcByte.get(posSrc++)&0xff;
        }

        for(int i = 0;i< 42; i++){
            int analysisRsult = srcByte.get(posSrc++)&0xff;
        }
        int smt2= srcByte.get(posSrc++)&0xff;

        for(int i = 0;i< 195; i++){
            int ecgPeakInfo = srcByte.get(posSrc++)&0xff;
        }

        for (int i = 0; i < 4500; i++){
            // The high byte is masked to four bits, so each sample is 12 bits: 0x0F, 0x34 decodes
            // to 3892.
            int fir = srcByte.get(posSrc++) &0x0f;
            int sec = srcByte.get(posSrc++) &0xff;
            ecgFile.ecgData.add( (fir <<8)+sec);
        }


        return ecgFile;
    }

    /**
     * Writes SPOfile to "<nIndex>.SPO" in directory Addr as a 15-byte header followed by three
     * bytes per record. Unlike PackECGFile it never overwrites, and it reports I/O failures only
     * by printing stack traces.
     */
    public static void PackSPOFile(SPOFile SPOfile, String Addr) {

        // Null or empty arguments, an Addr that is a regular file, or an existing target file make
        // the method return without writing.
        if (SPOfile == null || Addr == null || Addr.equals("")) {
            new NullPointerException();
            return;
        }


        File saveFile = new File(Addr);             //存放路径的目录
        if (saveFile.isFile()) {
            new Exception("Addr is not a directory");
            return;
        }
        if (!saveFile.exists())
            saveFile.mkdir();

        String filename = SPOfile.nIndex + ".SPO";           //命名文件名
        File saveEcgFile = new File(saveFile.getPath() + "/" + filename);

        if (saveEcgFile.exists()) {
            new Exception("File "+saveEcgFile.getPath() +" is exist");
            return;
        }
        int DataSize = SPOfile.data.size();
        // Size is 15 header bytes plus 3 per record: 4 records give 27 bytes.
        byte[] srcData = new byte[DataSize*3+15];
        int posData = 0;

        // Bytes 0 to 4 hold a fixed three-byte prefix and the big-endian nIndex. AnalyseSPOFile
        // skips them, so nIndex is not read back.
        srcData[posData++] = 0x00;
        srcData[posData++] = 0x01;
        srcData[posData++] = 0x00;
        srcData[posData++] = (byte) (SPOfile.nIndex >>> 8);
        srcData[posData++] = (byte) (SPOfile.nIndex & 0xff);
        srcData[posData++] = (byte) (SPOfile.nMeasureMode);

        String[] saveDateS = SPOfile.time.split(" ");
        String saveDate = saveDateS[0];
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[0]) >>> 8);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[0]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[1]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveDate.split("-")[2]) & 0xff);
        String saveTime = saveDateS[1];
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[0]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[1]) & 0xff);
        srcData[posData++] = (byte) (Integer.valueOf(saveTime.split(":")[2]) & 0xff);

        // The length field stores the byte count of the records, not the record count, in two
        // bytes, so 4 records store 12. Two bytes hold at most 65535, that is 21845 records.
        srcData[posData++] = (byte) ((3 * DataSize)>>> 8);
        srcData[posData++] = (byte) ((3 * DataSize)& 0xff);

        // Each map must contain both "spo" and "PR", because unboxing a missing value throws
        // NullPointerException. Only the low byte of spo is kept, and PR is written big-endian.
        for (int i = 0; i < DataSize; i++){
            srcData[posData++] = (byte) (SPOfile.data.get(i).get("spo")&0xff);
            srcData[posData++] = (byte)(SPOfile.data.get(i).get("PR")>>> 8);
            srcData[posData++] = (byte)(SPOfile.data.get(i).get("PR")&0xff);

        }

        // If the stream cannot be opened, the trace is printed and nothing is written. The finally
        // block closes the stream even when the write fails.
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(saveEcgFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (outputStream != null) {
            try {
                outputStream.write(srcData);
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                try {
                    outputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Parses the layout PackSPOFile writes, starting at byte 5, into an SPOFile with one map per
     * three-byte record. Returns null for an empty input, for fewer than 15 elements, or when the
     * records run past the end.
     */
    public static SPOFile AnalyseSPOFile( Vector<Integer> srcByte) {

        if (srcByte == null || srcByte.isEmpty()) return null;
        // Needs bytes 5 to 14: mode, two-byte year, month, day, hour, minute, second and the
        // two-byte length.
        if (!hasBytes(srcByte, 5, 10)) return null;

        SPOFile file = new SPOFile();
        int posData = 5;

        // Unlike the other fields, the mode is stored without masking to 0..255.
        file.nMeasureMode = srcByte.get(posData++);
        int year = srcByte.get(posData++)&0xff;
        year = (year << 8) + (srcByte.get(posData++)&0xff);
        int month = (srcByte.get(posData++)&0xff);
        int day = (srcByte.get(posData++)&0xff);
        String MM="",DD="";
        if(month>=10){
           MM = String.valueOf(month);
        }else {
            MM =  "0"+month;
        }
        if(day>=10){
          DD = String.valueOf(day);
        }else {
            DD = "0"+day;
        }
        file.time = year+"-"+MM+"-"+DD+" ";
        int hour = (srcByte.get(posData++)&0xff);
        int minute = (srcByte.get(posData++)&0xff);
        int second = (srcByte.get(posData++)&0xff);
        String HH="",mm="",ss = "";
        if(hour>=10){
            HH = String.valueOf(hour);
        }else {
            HH = "0"+hour;
        }
        if(minute>=10){
            mm = String.valueOf(minute);
        }else {
            mm = "0"+minute;
        }
        if(second>=10){
            ss = String.valueOf(second);
        }else {
            ss = "0"+second;
        }
        file.time = file.time +HH+":"+mm+":"+ss;
        // The big-endian length is a byte count, which the loop divides by 3 to get the number of
        // records.
        int DataSize = (srcByte.get(posData++) & 0xff);
        DataSize = (DataSize << 8) + ( srcByte.get(posData++) & 0xff );
        // A length of 10 yields 3 records and needs 9 bytes, so a trailing partial record is
        // ignored rather than rejected.
        if (!hasBytes(srcByte, posData, (DataSize/3)*3)) return null;
        for (int i = 0; i < DataSize/3; i++){
            HashMap<String, Integer> data = new HashMap<String, Integer>();
            data.put("spo", srcByte.get(posData++)&0xff);
            int PR = srcByte.get(posData++)&0xff;
            PR = (PR << 8) + (srcByte.get(posData++)&0xff);
            data.put("PR", PR);
            file.data.add(data);
        }
        return file;
    }

    /**
     * True when count elements starting at pos all lie inside src. Writing it as pos <= size -
     * count keeps pos + count from overflowing: for size 15, pos 5 and count 10 it gives 5 <= 5,
     * which is true.
     */
    private static boolean hasBytes(Vector<Integer> src, int pos, int count) {
        return pos >= 0 && count >= 0 && pos <= src.size() - count;
    }
}
