/*
 * Runs finalcutxmlconverterrtn.readCDXML on a fixed XML file in the working directory and prints
 * the returned int.
 */
package com.obvozo.markerinoutconversionlib;

import java.io.File;

public class NewMain {

    public static void main(String[] args){

      finalcutxmlconverterrtn f =  new finalcutxmlconverterrtn();
      File srcXMLFile = new File("CLIP0000001_A_merged.xml");
      
      int ret=f.readCDXML(srcXMLFile);
      
      System.out.println(ret);
    }
}
