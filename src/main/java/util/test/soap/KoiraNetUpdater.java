/*
 * Command-line tool that reads dog register numbers and fetches each dog's JSON from a KoiraNetDB,
 * which is a local file database when the dbfile option names an existing file and a SOAP proxy
 * otherwise. main picks one of four commands from the first non-option argument: get_all,
 * get_single_dog, get_changed or list_changed. get writes DOG and EYE table rows into two files
 * named from the base name. getChangedDogs keeps only the ids that appear both in the database's
 * changed list and in the ids read from stdin, then sorts them. The constructor registers the one
 * instance statically and can fill two maps between dog id and register number from a
 * tab-separated file.
 */
package util.test.soap;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import util.CmdLineArgs2;
import util.CollectionUtils;
import util.IOUtils;
import util.Timer;
import util.collections.StringMultiMap;
import util.dbg.DefaultLogger;
import util.dbg.ILogger;
import util.io.OutputStreamManager;

public class KoiraNetUpdater {

  /**
   * Chosen once in main; every fetch in get and getSingleDog goes through it.
   */
  private KoiraNetDB db;
  /**
   * Prefix of the output files, e.g. the default "koiranet_update" gives koiranet_update_DOG.bcos
   * and koiranet_update_EYE.bcos.
   */
  private String baseName;
  private ILogger log;
  /**
   * Both maps stay null until readIdMappings or addIdMapping runs, so callers of the getters must
   * allow for null.
   */
  private StringMultiMap dogIdByRegisterNumber;
  /**
   * readIdMappings keeps the first register number seen for a dog id, while addIdMapping
   * overwrites it.
   */
  private Map<String,String> registerNumberByDogId;

  /**
   * Set only by the constructor; getInstance hands it to other classes.
   */
  private static KoiraNetUpdater sInstance;

  /**
   * The mapping file is read before the single-instance check, so an IOException from the read
   * leaves sInstance unset.
   */
  protected KoiraNetUpdater(KoiraNetDB db, String baseName, ILogger log, String idMappingFile) throws IOException {
    this.db = db;
    this.baseName = baseName;
    this.log = log;
    if (idMappingFile!=null) {
      log.info("Reading id mappings from file: " + idMappingFile);
      readIdMappings(idMappingFile);
    }
    if (sInstance!=null) {
      throw new RuntimeException("Should only create one instance of KoiraNetUpdater!");
    }    
    sInstance = this;
  }
  
  /// Records the dog id / register number pair in both mappings.
  /// The validity of the pair is not checked.
  private void addIdMapping(String dogId, String regNumber) {
    // Lazy creation lets a mapping be added whether or not a mapping file was read.
    if (dogIdByRegisterNumber==null) {
      dogIdByRegisterNumber = new StringMultiMap();
    }
    if (registerNumberByDogId==null) {
      registerNumberByDogId = new HashMap<String, String>();
    }
    dogIdByRegisterNumber.put(regNumber, dogId);
    registerNumberByDogId.put(dogId, regNumber);
  }

  /**
   * Returns null until a KoiraNetUpdater has been constructed.
   */
  public static KoiraNetUpdater getInstance() {
    return sInstance;
  }
  
  public StringMultiMap getDogIdByRegisterNumber() {
    return dogIdByRegisterNumber;
  }
  
  private Map<String,String> getRegisterNumberByDogId() {
    return registerNumberByDogId;
  }

  /**
   * Each output file gets its header first. Ids are then handled in list order: a found dog adds
   * its DOG rows and, for each date key, the EYE rows for that date's results, while a missing dog
   * is only logged. Both files are closed at the end.
   */
  private void get(List<String> idList) throws IOException {
    
    // endTiming must receive the exact same string, so both calls build it from the list size.
    Timer.startTiming("KoiraNetUpdater.get (" + idList.size() + "ids)");
    
    String dogHeader = DogHkiDOG.makeTableHeader();
    String eyeHeader = DogHkiEYE.makeEyeTableHeader();
    
    PrintStream dogPS = OutputStreamManager.getPrintStream(baseName + "_DOG.bcos");
    PrintStream eyePS = OutputStreamManager.getPrintStream(baseName + "_EYE.bcos");

    dogPS.println(dogHeader);
    eyePS.println(eyeHeader);

    log.info("Requesting data for " + idList.size() + " dogs from KoiraNet");
    
    for (int i=0; i<idList.size(); i++) {
      String regNumber = idList.get(i);
      JSONObject dogJSON = db.getDogJSON(regNumber);

      // A null result means the database has no dog under this register number.
      if (dogJSON!=null) {
        log.info("Got data for dog (" + (i+1) + "/" + idList.size() + "): " + regNumber);
        DogHkiDOG dog = new DogHkiDOG(dogJSON);

        for (String row : dog.toDOGRows()) {
          dogPS.println(row);
        }

        DogHkiEYE eye = new DogHkiEYE(dogJSON);
        
          // an entry for each date
        for (String date : eye.getEyeResultsByDate().keySet()) {
          Set<TerveysTulos> results = eye.getEyeResultsByDate().get(date);
          for (String row : eye.toEYERows(date, results)) {
            eyePS.println(row);
          }
        }
        
      } else {
        log.warning("No such dog: " + regNumber);
      }
    }

    // Closed by the same names used to open them above.
    OutputStreamManager.closeAndUnregister(baseName + "_DOG.bcos");
    OutputStreamManager.closeAndUnregister(baseName + "_EYE.bcos");
    
    Timer.endTiming("KoiraNetUpdater.get (" + idList.size() + "ids)");
  }

  /**
   * Stores the id pair, then prints the header and the first DOG row that starts with dogId to
   * stdout. Matching is by prefix of the row, and the method returns after the first match.
   */
  private void getSingleDog(String dogId, String regNumber) throws IOException {
    addIdMapping(dogId, regNumber);
    log.info("Requesting data for dog: " + regNumber + " from KoiraNet");
    JSONObject dogJSON = db.getDogJSON(regNumber);
    if (dogJSON!=null) {
      DogHkiDOG dog = new DogHkiDOG(dogJSON);
      for (String row : dog.toDOGRows()) {
        if (row.startsWith(dogId)) {
          System.out.println(DogHkiDOG.makeTableHeader());
          System.out.println(row);
          return;
        }
      }
      // Reached when the dog exists but none of its rows starts with dogId.
      log.warning("No such dog in KoiraNet: dogId=" + dogId + ", regNumber="+ regNumber);
    } else {
      log.warning("No such dog in KoiraNet: " + regNumber);
    }
  }
  
  /**
   * Duplicates in idList collapse in the set. For example, changed ids {B,A,C} and stdin ids
   * {C,A,A,D} give [A,C] after sorting. endDate may be null, as get_changed passes it.
   */
  private List<String> getChangedDogs(List<String> idList, String startDate, String endDate) throws IOException {      
    LinkedHashSet<String> dogNetChangedDogs = new LinkedHashSet<String>(db.getChangedDogs(startDate, endDate));
    LinkedHashSet<String> dogHKIAllDogs = new LinkedHashSet<String>(idList);
    log.info("There are " + dogNetChangedDogs.size() + " changed dogs in KoiraNet");
    log.info("There are " + dogHKIAllDogs.size() + " dogs in total in dogHKI");

    Set<String> dogHKIChangedDogs = CollectionUtils.intersection(dogNetChangedDogs, dogHKIAllDogs);
    log.info("There are " + dogHKIChangedDogs.size() + " dogHKI changed dogs");
    ArrayList<String> result = new ArrayList<String>(dogHKIChangedDogs);
    // Sorting makes the output order independent of the set iteration order.
    Collections.sort(result);
    return result;
  }
  
  /**
   * Expects one "dogId<TAB>registerNumber" pair per line. split drops trailing empty tokens, so
   * "a\tb\t" still counts as two tokens, while an empty line yields one token and is reported.
   */
  private void readIdMappings(String mappingFile) throws IOException {
    dogIdByRegisterNumber = new StringMultiMap();
    registerNumberByDogId = new HashMap<String, String>();
    List<String> lines = IOUtils.readLines(mappingFile);
    for (String line : lines) {
      String[] tokens = line.split("\t");
      if (tokens.length == 2) {
        String id = tokens[0];
        String regNumber = tokens[1];
        // The register-number map gets every pair, even when the reverse map below keeps an
        // earlier register number for the same id.
        dogIdByRegisterNumber.put(regNumber, id);
        if (registerNumberByDogId.containsKey(id)) {
          log.warning("Multiple register numbers for one dog id!");
        } else {
          registerNumberByDogId.put(id, regNumber);
        }
      } else {
        log.warning("Unrecognized line in id mapping file: " + line);
      }
    }
  }
  
  public static void main(String[] pArgs) {
    
    CmdLineArgs2 args;
    try {
      args = new CmdLineArgs2(pArgs);
    } catch (CmdLineArgs2.IllegalArgumentsException e) {
      System.err.println("Illegal arguments: " + e.getMessage());
      System.exit(1);
      return;
    }
    
    String baseNameOpt = args.getOpt("basename");
    String baseName;
    if (baseNameOpt!=null) {
      baseName = baseNameOpt;
    } else {
      baseName="koiranet_update";
    }

    // Kept null until the logger exists, so the catch block can fall back to printStackTrace.
    ILogger log=null;
    try {
      
      log = new DefaultLogger(baseName);
      
      String dbFile = args.getOpt("dbfile"); 
      
      KoiraNetDB db;
      if (dbFile != null) {
        // A dbfile option that names a missing file exits with status 1 before any updater is
        // built.
        if (new File(dbFile).exists()) {
          db = new KoiraNetLocalDB(dbFile, log);
        } else {
          System.err.println("No such file: " + dbFile);
          System.exit(1);
          return;
        }
      } else {
        log.info("Connecting to KoiraNet...");
        db = new KoiraNetSOAPDBProxy(log);
      }
      
      // Set before any fetching, so wrapped results can log through the same logger.
      KoiraNetResultWrapper.setLogger(log);
      
      String idMappingFile = args.getOpt("id_mapping_file");
      KoiraNetUpdater updater = new KoiraNetUpdater(db,baseName,log, idMappingFile);
      
      // The first non-option argument selects the command, and shift consumes it.
      String cmd = args.shift();
      
      if (cmd.equals("get_all")) {
        
        Timer.startTiming("Reading ids");
        
        List<String> idList = new ArrayList<String>(); 
        // With no further arguments, ids are read from stdin one per line.
        if (args.getNumArgs()==0) {
          log.info("Reading ids from stdin");
          idList = IOUtils.readLines();
          log.info("Read " + idList.size() + " ids");
        } else {
          idList = args.getNonOptArgs();
          log.info("Got " + idList.size() + " ids from the command line");
        }
        
        Timer.endTiming("Reading ids");
        
        updater.get(idList);
      } else if (cmd.equals("get_single_dog")) {
        // Two positional arguments in this order: dog id, then register number.
        String dogId = args.shift();
        String regNumber = args.shift();
        updater.getSingleDog(dogId,regNumber);
        
      } else if (cmd.equals("get_changed")) {
        
        Timer.startTiming("Reading ids");
        
        List<String> idList = new ArrayList<String>(); 
        log.info("Reading ids from stdin");
        idList = IOUtils.readLines();
        log.info("Read " + idList.size() + " ids");
        
        Timer.endTiming("Reading ids");

        String startDate = args.getOpt("start_date");  
        // No end date is passed here, and start_date is taken as given.
        List<String> dogHKIChangedDogs = updater.getChangedDogs(idList, startDate, null);
        
        log.info("Fetching data for " + dogHKIChangedDogs.size() + " changed dogs");
        updater.get(dogHKIChangedDogs);
          
      } else if (cmd.equals("list_changed")) {
        String startDate = args.getOpt("start_date");
        // list_changed refuses to run without a start date.
        if (startDate == null) {
          log.error("No start date specified!");
          System.exit(1);
          return;
        }
        String endDate = null;
        // An optional positional argument sets the end of the date range.
        if (args.getNonOptArgs().size() >0) {
          endDate = args.shift();
          log.info("Fetching dogs with new results between " + startDate + " and " + endDate);
        } else {
          log.info("Fetching dogs with new results after " + startDate);
        }
        
        Timer.startTiming("Reading dogs in doghki");
        List<String> idList = new ArrayList<String>(); 
        log.info("Reading ids from stdin");
        idList = IOUtils.readLines();
        log.info("Read " + idList.size() + " ids");
        Timer.endTiming("Reading dogs in doghki");

        List<String> dogHKIChangedDogs = updater.getChangedDogs(idList, startDate, endDate);
        for (String dog : dogHKIChangedDogs) {
          // One id per line on stdout.
          System.out.println(dog);
        }
        
      } else {
        // An unknown command exits with status 1 before the streams are closed.
        log.error("No such command: " + cmd);
        System.exit(1);
      }
      // Reached only when the command succeeds. Any exception goes to the catch block, which logs
      // it and exits with status 1.
      OutputStreamManager.closeStreams();
      Timer.logToStdErr();
      System.exit(0);
    } catch (Exception e) {
      if (log != null) {
        log.error(e);
      } else {
        e.printStackTrace();
      }
      System.exit(1);
    }
  }
  
}
