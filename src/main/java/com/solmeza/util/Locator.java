package com.solmeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/*! \brief  A location management module that uses a simple unique name indexed 
hash table to access string location information of all kinds.

The intent here is to capture the client of this class when they are referring 
too generic folder locations.  An additional abstraction level is provided via 
this class so that it can be decided on a main program basis about where all 
the same kind of locations are.  Then this logic will go to the same place in 
all sub-modules.

For example the "Locator" can be used to get the location, in the 
form of a path, of the configuration file or the location of the media 
file cache folder.

The locations are read from the properties file identified with the cfg / model 
system properties, or from etc/path.properties below the home folder. */
public class Locator {
    
    /**
     * Both accessors load the configuration on first use, so a lookup before any setLocation still
     * sees the file values and "Home".
     */
    public static synchronized String getLocation(String target){
        init(null);
        String loc = pMap.get(target);
        return loc;
    }
    
    public static synchronized void setLocation(String target,String loc){
        init(null);
        pMap.put(target,loc);
    }

    // Initialize the configuration data by reading a properties file.
    // The home folder is taken from the system property HOME,
    //  or the system property user.dir, or else the current folder.
    // Either the property: cfg
    //  or   the property: model
    // can be used to identify the location of properties (configuration) file.
    private static synchronized void init(String cfg)
    {  String stem;
       // Runs only once; later calls do nothing even with another cfg, and a failed load leaves an
       // empty map that is not retried.
       if(pMap == null)
       { pMap = new HashMap<String,String>();
         stem = System.getProperty("HOME");
         if(stem == null){
        	 stem = System.getProperty("user.dir");
         }
         if(stem == null){
        	 stem = ".";
         }
         // "Home" is always present, even when the configuration file cannot be read.
         pMap.put("Home",stem);
         load(stem,cfg);
       }
    }

    private static void load(String home,String cfg)
    {  String path=null;
       FileInputStream fis=null;
       
       // Here cfg is always null, so the file comes from the cfg or model system property or from
       // etc/path.properties.
       path = cfg != null ? cfg : getConfig(home);
       try
       {  fis = new FileInputStream(path);
          if(fis!=null)
          {  Properties props = new Properties();
             props.load(fis);
             fis.close();
             String sCat=new String("");
             String sWhich = null;
             // Reads dss.path.<category> for each of the eleven categories; a category missing
             // from the file stays unset, so getLocation returns null for it.
             for(int i=0;i<11;i++) {
          	   switch(i) {
          	   case 0: sCat = "Temporary"; break;
		       case 1: sCat = "Diagnostic"; break;
		       case 2: sCat = "Configure"; break;
		       case 3: sCat = "Package"; break;
		       case 4: sCat = "Data"; break;
		       case 5: sCat = "Image"; break;
		       case 6: sCat = "Import"; break;
		       case 7: sCat = "Cache"; break;
		       case 8: sCat = "Spool"; break;
		       case 9: sCat = "DCR"; break;
		       case 10: sCat = "Render"; break;
          	   default: break;
          	   }
          	   sWhich = props.getProperty("dss.path."+sCat);
          	   if(sWhich != null) pMap.put(sCat,sWhich);
             }
          }

          // When dss.properties is the configuration file, the camera interface 
          //  to use is read from etc/dss_local.properties below the home folder.
          // If that file does not define the camera interface use the default: dcs760.
          if(path.endsWith("dss.properties")) {
          	path = home + File.separator + "etc" + File.separator + "dss_local.properties";
		    // A missing dss_local.properties raises an error that is only logged, and "Camera"
		    // keeps the default.
		    pMap.put("Camera","dcs760");
		    fis = new FileInputStream(path);
		    if(fis!=null)
		    {  
		    	Properties props = new Properties();
		        props.load(fis);
		        fis.close();
		        // Only worry about the "Camera" entry for now.
		        String sCam = props.getProperty("dss.path.Camera");
		        pMap.put("Camera",sCam != null ? sCam : "dcs760");
		    }
          }
       }
       catch(Exception e){ Trace.error(e); }
       finally
       {  try { if(fis!=null) fis.close(); } catch(Exception e){ Trace.error(e); }
       }
    }
    
    // Get the full path to the model configuration file to use.
    //  Uses the cfg or model system property if set, otherwise 
    //  etc/path.properties below the given folder.
   private static String getConfig( String stem )
   { String name = null;

     name = System.getProperty("cfg");
     if(name == null) name = System.getProperty("model");
     if(name == null) {
    	 name = stem + File.separator + "etc" + File.separator + "path.properties";
     }
     return name;
   }

   private static HashMap<String,String> pMap = null;  //!< unique name indexed map object
}
