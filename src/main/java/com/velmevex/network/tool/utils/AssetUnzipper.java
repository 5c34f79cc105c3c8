package com.velmevex.network.tool.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Expands zipped assets.
 *
 */
public class AssetUnzipper {

  /**
   * Expands the zip file from the assets to a given destination.
   *
   * @param context               {@link Context} object that is used to interact with the rest of the Android system.
   * @param pathToZippedAssetFile {@link String} path to the asset zip file
   * @param outputDirectory       {@link String} output directory
   * @param overwrite             {@link Boolean} overwrite existing file?
   *
   * @throws IOException
   */
  public static void unzipAssets(Context context,
                                 String pathToZippedAssetFile,
                                 String outputDirectory,
                                 boolean overwrite) throws IOException {
    // Entries are written to outputDirectory joined with the entry name as stored in the zip,
    // subfolders included.
    File outputFolder = new File(outputDirectory);
    if (!outputFolder.exists())
      outputFolder.mkdirs();

    //DE ZIP
    InputStream zipStream = context.getAssets().open(pathToZippedAssetFile);
    ZipInputStream inZip = new ZipInputStream(zipStream);
    ZipEntry ze = inZip.getNextEntry();
    // A single 1 MiB buffer is reused for every entry.
    byte[] data = new byte[1024 * 1024];
    while (ze != null) {

      if (ze.isDirectory()) { //check if directory
        File unzipFile = new File(outputDirectory + File.separator + ze.getName());
        // When overwrite is false, existing files and folders are left alone and their entry data
        // is never read.
        if (overwrite || !unzipFile.exists()) {
          unzipFile.mkdirs();
        }
      } else {
        File unzipFile = new File(outputDirectory + File.separator + ze.getName());
        if (overwrite || !unzipFile.exists()) {
          unzipFile.getParentFile().mkdirs();
          unzipFile.createNewFile();
          FileOutputStream out = new FileOutputStream(unzipFile);

          int count;
          try {
            // read stops at the end of the current entry, so each file gets only its own bytes.
            while ((count = inZip.read(data)) > 0) {
              out.write(data, 0, count);
            }
          } finally {
            out.close();
          }
        }
      }

      ze = inZip.getNextEntry();
    }

    inZip.close();
  }

}
