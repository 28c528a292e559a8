package obvetra.application.evvolin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip 파일을 압축하고 푸는 기능을 제공합니다.
 */
public class ZipUtils {
    private static String TAG = "ZipUtils";
    /**
     * Deflater level on the 0–9 scale, where 9 compresses most.
     */
    private static final int COMPRESSION_LEVEL = 8;

    private static final int BUFFER_SIZE = 2 * 1024;


    /**
     * Zip파일의 전체 압축을 해제한다.
     *
     * @param zip
     * @param extractPath
     * @throws Exception
     */
    public static void unzip(String zip, String extractPath, boolean toLower) throws Exception {
        FileInputStream is = null;
        ZipInputStream zis = null;
        ZipEntry entry = null;
        String fileName = null;

        // 압축 해제 대상 폴더 밖으로 나가는 항목을 막기 위한 기준 경로
        String extractRoot = new File(extractPath, ".").getCanonicalPath();
        if (!extractRoot.endsWith(File.separator)) {
            extractRoot += File.separator;
        }

        try {
            is = new FileInputStream(zip);
            zis = new ZipInputStream(is);

            while( (entry = zis.getNextEntry()) != null ) {
                fileName = entry.getName();
                // The name is lowered before the containment check, so the check applies to the
                // path that is actually written.
                if (toLower) {
                    // 대문자 속성으로 발생하는 이미지 못찾는 증상을 막기 위해 소문자로 변환
                    fileName = fileName.toLowerCase();
                }
                File f = new File(extractPath, fileName);
                // Entries whose resolved path falls outside extractRoot, such as "../x", are
                // skipped without an error.
                if (!f.getCanonicalPath().startsWith(extractRoot)) {
                    continue;
                }
                if(entry.isDirectory()) {
                    // 중첩된 dirctories 만들기
                    File dir = new File(f.getAbsolutePath());
                    dir.mkdirs();
                    continue;
                }else
                {
                    // 파일이면
                    // 일단 상위폴더 부터 만든다.
                    File dir = new File(f.getParent());
                    dir.mkdirs();
                }

                // 실제 파일 생성
                unzipEntry(zis, f);
            }

        } finally {
            if (zis != null) zis.close();
            if (is != null) is.close();
        }
    }

    /**
     * zip파일안의 1개 entry를 푼다.
     *
     * @param zis
     * @param outputFile
     * @throws Exception
     */
    protected static File unzipEntry(ZipInputStream zis, File outputFile) throws Exception {

        FileOutputStream fos = null;
        byte[] buf = new byte[BUFFER_SIZE];
        int read = 0;
        try {
            fos=new FileOutputStream(outputFile);
            while ((read = zis.read(buf)) != -1)   {
                fos.write(buf, 0, read);
            }
        } finally {
            if (fos != null) fos.close();
        }

        return outputFile;

    }
    /**
     * 파일/폴더를 압축한다.
     *
     * @param sourcePath
     * @param output
     * @throws Exception
     */
    public static void zip(String sourcePath, String output) throws Exception {

        //1. 대상 압축파일
        File sourceFile = new File(sourcePath);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        //2. 파일 또는 디렉토리가 아니면
        if(sourceFile.isFile() || sourceFile.isDirectory()) {

        } else {
            // Thrown when the source path does not exist, not only when it is null.
            throw new Exception("sourcePath value is null!");
        }

        //3 저장될 파일명이 올바르게 포함되었는지 확인
        if(output == null) {
            throw new Exception("output value is null!");
        } else if(!output.toLowerCase().endsWith(".zip")) {
            throw new Exception("output value must end with '.zip'");
        }


        try {

            //4. Output 스트림 생성.
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel( COMPRESSION_LEVEL );


            // 5. 압축 대상 zipEntry추가
            zipEntry(sourceFile, sourcePath, zos);
            // finish writes the central directory before the streams are closed.
            zos.finish();

        } finally {

            //8. 생성한 OutputStream들을 종료.
            if(zos != null) {
                zos.close();
            }
            if(bos != null) {
                bos.close();
            }
            if(fos != null) {
                fos.close();
            }
        }
    }



    /**
     * 압축할 대상 파일을 Zip에 추가한다.
     *
     * @param sourceFile
     * @param sourcePath
     * @param zos
     * @throws Exception
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception {

        //1. Source 디렉토리 설정.
        if(sourceFile.isDirectory()) {

            //2. 만약 원본이 디렉토리인 경우 하위 파일 리스트 가져오기.
            File[] fileArray = sourceFile.listFiles();
            // Recurses into subdirectories. Empty directories add no entry, so they are missing
            // from the archive.
            for(int i=0; i<fileArray.length; i++){
                zipEntry(fileArray[i], sourcePath, zos);
            }

        } else {

            //3. 순수하게 파일만 압축처리.
            BufferedInputStream bis = null;
            try{
                //4. sourcePath에 해당하는 절대 경로를 삭제하면, 상대경로가 된다. 즉 Zip파일안의 경로
                String sFilePath = sourceFile.getPath();
                String zipEntryName = sFilePath.length() > sourcePath.length()
                        ? sFilePath.substring(sourcePath.length() + 1, sFilePath.length())
                        : sourceFile.getName();

                //5. Zip 엔트리 생성.
                bis = new BufferedInputStream(new FileInputStream(sourceFile));
                ZipEntry zentry = new ZipEntry(zipEntryName);
                // Keeps the source file's modification time on the entry.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);

                //6. Stream을 이용하여 파일을 Zip에 쓰기.
                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();

            } finally {

                //7. InputStream 종료.
                if(bis!=null){
                    bis.close();
                }
            }
        }
    }

}
