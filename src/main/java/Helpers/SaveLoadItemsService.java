package Helpers;

import Converters.Z4.BinConverter;

import Data.Models.ComplexModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes a complex to a .bin file: the Z4 layout of BinConverter.convertToBin followed by the
 * complex as JSON, which is what BinConverter.loadComplexFromFile reads back.
 */
public class SaveLoadItemsService {

    public static void saveComplexToFile(ComplexModel complexModel, String directoryPath) {
        File file = new File(directoryPath, getFileName(complexModel));
        try {
            Files.write(file.toPath(), getComplexBytes(complexModel));
            System.out.println("Complex saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            // A failed write is only printed, and the caller is not told that nothing was saved.
            System.out.println("Save complex to file exception " + e.getMessage());
        }
    }

    // the complex's name with the characters file systems refuse replaced, plus ".bin"
    public static String getFileName(ComplexModel complexModel) {
        // The characters are replaced before trimming, so spaces around the name go. Example:
        // "A/B: test" gives "A_B_ test.bin".
        return complexModel.getLocaleName().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() + ".bin";
    }

    public static byte[] getComplexBytes(ComplexModel complexModel) throws IOException {
        // a new converter per complex: it keeps a running checksum
        List<Byte> binBytes = new BinConverter().convertToBin(complexModel);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (Byte binByte : binBytes) {
            outputStream.write(binByte);
        }
        // Nothing separates the two parts: the JSON starts right after the last converter byte.
        outputStream.write(new ObjectMapper().writeValueAsBytes(complexModel));
        return outputStream.toByteArray();
    }
}
