/*
 * Reads a line-oriented text model from a stream and builds a KB of nodes, doors, stairs,
 * navigation mesh, elevators, blockages, cameras, occupants and events, together with the Param
 * the KB was created on. run() walks the lines and switches state on "[section]" headers. Most
 * sections become KB objects at once, while occupant, profile, edge and event lines are buffered
 * and handed to finishParsing, which needs the finished mesh. Navmesh triangles are recorded by
 * their position in the file in a shared map, so blockage indexes can be remapped once the mesh
 * builder settles its own numbering. Sections that index nodes, materials or elevators must come
 * after the sections that create them, and the version section must come before blockages.
 */
package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.MeshBuilder.MTri;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.theUtil;

/**
 * Parser for simple text format.
 */
public class SimpleParser
{
  //  - - -   P r i v a t e   c l a s s ( e s )   - - -
  
  private static class TokenIterator
  {
    /**
     * Token list read in order; tix is the position of the next token to return, and next() throws
     * IndexOutOfBoundsException once it passes the end, as List.get does.
     */
    public final List<String> tokens;
    public       int          tix;
    
    public TokenIterator(String[] tokens)
    {
      this( Arrays.asList( tokens ), 0 );
    }
    
    public TokenIterator(String[] tokens, int tix)
    {
      this( Arrays.asList( tokens ), tix );
    }
    
    public TokenIterator(List<String> tokens)
    {
      this( tokens, 0 );
    }
    
    public TokenIterator(List<String> tokens, int tix)
    {
      this.tokens = tokens;
      this.tix    = tix;
    }
    
    /**
     * Returns the current token and advances; every typed reader below goes through here, so each
     * one consumes exactly one token.
     */
    public String next()
    {
      return tokens.get( tix++ );
    }
    
    public int nextInt()
    {
      return Integer.parseInt( next() );
    }
    
    public double nextDouble()
    {
      return Double.parseDouble( next() );
    }
    
    public boolean hasMore()
    {
      return tix < tokens.size();
    }
    
    /**
     * Count of unread tokens; parseIndexes uses it to cap how many integers it reads.
     */
    public int getRemaining()
    {
      return tokens.size() - tix;
    }
    
    public void rewind(int distance)
    {
      tix -= distance;
    }
  }
  
//  - - -   P r i v a t e   c l a s s ( e s )   - - -
  private enum State
  {
    /**
     * Each constant's token is compared case-insensitively with the text between the brackets of a
     * header line; UNKNOWN's empty token matches only an empty header "[]", which still lands in
     * UNKNOWN.
     */
    UNKNOWN( "" ), VERSION( "version" ), PARAM( "param" ),
    MATERIALS( "materials" ), NODES( "nodes" ), DOORS( "doors" ),
    STAIRS( "stairs" ), OCCS( "occupants" ), VERTS( "verts" ), NAVMESH( "navmesh" ),
    GEOMMESH( "geommesh" ), PROFILES( "profiles" ), EDGES( "edges" ),
    FLOORS( "floors" ), ELEVATOR_DISCHARGE( "elevator-discharge" ),
    ELEVATOR_LEVEL_DATA( "elevator-level-data" ),
    ELEVATOR_LINKS( "elevator-links" ),
    ELEVATOR_PRIORITY( "elevator-priority" ),
    BLOCKAGES( "blockages" ), CAMERAS( "cameras" ),
    EVENTS("events"),
    META("meta");
    
    public final String token;
    
    private State(String token)
    {
      this.token = token;
    }
  }
  
  //  - - -   C o n s t a n t s   - - -
  private static final int VERSION_001 = 1;
  /**
   * VERSION_001 is the default when no version section appears; at that version parseOcc reads
   * "ca" as the red channel, and from VERSION_004 on parseBlockage expects a material index.
   */
  private static final int VERSION_002 = 2;
  private static final int VERSION_003 = 3;
  private static final int VERSION_004 = 4;
  
  public static final int VERSION_005 = 5;
  public static final int VERSION_006 = 6;
  
  /**
   * Event command names, compared case-insensitively with the second token of each events line.
   */
  private static final String CMD_ADD_BLOCKAGE = "add_blockage";
  private static final String CMD_REMOVE_BLOCKAGE = "remove_blockage";
  private static final String CMD_OPEN_DOOR = "open_door";
  private static final String CMD_CLOSE_DOOR = "close_door";
  private static final String CMD_SET_SPEED_MOD = "set_speed_mod";
  
  //  - - -   I n s t a n c e   V a r i a b l e   - - -
  private final InputStream   d_is;
  /**
   * Model being built; every parse method adds to it, and later lines refer to nodes by their
   * position in d_kb.getNodes(), which follows the order of the nodes section.
   */
  private final KB            d_kb;
  private final Param         d_param;
  /**
   * Line count and last trimmed line, updated before a line is checked for blank or comment;
   * buffered sections are parsed only after the stream ends, so failures there leave these
   * pointing at the file's last line.
   */
  private long                d_lastLineN;
  private String              d_lastLine;
  /**
   * Set by the version section and read by later lines; blockages are parsed at once and see the
   * value current at that point, while occupants are parsed at the end and see the final value.
   */
  private int                 d_version     = VERSION_001;
  
  // HACK: special terrain for stairs.
  private final Terrain       d_stairTerrain = new Terrain( 7, 11 );
  
  /**
   * Maps the position of each navmesh triangle line (0, 1, 2, ...) to the MTri the builder
   * returned, or null if the builder rejected it; keys stay consecutive because each put uses the
   * current size as its key.
   */
  private Map<Integer, MTri>  d_triFileOrder;
  /**
   * Interning pool so occupants with the same color share one Color3b instance; lookups rely on
   * Color3b's value-based equals and hashCode.
   */
  private Map<Color3b, Color3b> d_colorPool;
  
  //  - - -   C o n s t r u c t o r   - - -
  public SimpleParser(InputStream is)
  {
    d_is         = is;
    d_lastLineN  = 0;
    d_lastLine   = null;
    // The KB is built on this Param, so values set by the param section are visible both through
    // getParam() and through the KB.
    d_param      = new Param();
    d_kb         = new KB( d_param );
    d_triFileOrder = new HashMap<Integer, MTri>();
    d_colorPool = new HashMap<Color3b, Color3b>();
  }
  
  //  - - -   P u b l i c   M e t h o d s   - - -
  public KB getKB()
  {
    return d_kb;
  }
  
  public Param getParam()
  {
    return d_param;
  }
  
  public long getLastLineN()
  {
    return d_lastLineN;
  }
  
  public String getLastLine()
  {
    return d_lastLine;
  }
  
  /**
   * Reads all sections from the stream, then calls
   * {@code finishParsing}.
   */
  public void run() throws Exception
  {
    // Lines before the first header fall into UNKNOWN and are printed and skipped.
    State state = State.UNKNOWN;
    Scanner scan = new Scanner( d_is, "UTF-8" );
    String line;
    
    // Vertices in file order; both mesh builders are given this list, and triangle lines refer to
    // vertices by their position in it.
    ArrayList<Point3d> pts = new ArrayList<Point3d>();
    MeshBuilder nmb = null;
    MeshBuilder gmb = null;
    // Left empty here; finishParsing fills it from profLines once the mesh exists, and occupants
    // select a profile by its position in this list.
    List<List<IGoal>> profiles = new ArrayList<List<IGoal>>();
    List<Material> mats = new ArrayList<Material>();
    // These four sections are only buffered: edges need every triangle and node, profiles and
    // occupants need the finished mesh, and events need both the mesh and the blockages.
    List<String> edgeLines = new ArrayList<String>();
    List<String> occLines = new ArrayList<String>();
    List<String> profLines = new ArrayList<String>();
    List<String> eventLines = new ArrayList<String>();
    
    while( scan.hasNext() ) {
      // Trimming lets indented headers and comments be recognized; d_lastLine keeps the trimmed
      // form.
      line = scan.nextLine().trim();
      d_lastLineN++;
      d_lastLine = line;
      
      // Ignore data on current line
      if( line.length() == 0 || line.startsWith( "#" ) ) {
        continue;
      }
      
      // Check for new state
      if( line.startsWith( "[" ) ) {
        // An unrecognized header resets the state to UNKNOWN, so the lines after it are ignored
        // instead of being fed to the previous section.
        state = State.UNKNOWN;
        // Drops the first and last characters, so "[NavMesh]" yields "NavMesh", which matches
        // NAVMESH case-insensitively.
        String id = line.substring( 1, line.length() - 1 );
        for( State s : State.values() ) {
          if( s.token.equalsIgnoreCase( id ) ) {
            state = s;
            break;
          }
        }
        
        String msg = state != State.UNKNOWN ? "reading " + state.token :
          "Unrecognized section: " + line;
        System.out.println( msg );
        continue;
      }
      
      // Initialize some classes after contextual/material tokens have been
      // parsed but before their data tokens.
      if( state == State.NAVMESH && nmb == null ) {
        // Each builder is created on the first data line of its section, so a file without a
        // navmesh section leaves nmb null.
        nmb = new MeshBuilder( pts );
      } else if( state == State.GEOMMESH && gmb == null ) {
        gmb = new MeshBuilder( pts );
      }
      
      switch( state ) {
      case VERSION :  d_version = parseVersion( line );      break;
      case MATERIALS: mats.add( parseMat( line ) );          break;
        
      case NODES :    parseNode( line );                     break;
        
      case DOORS :    parseDoor( line );                     break;
      
      case OCCS :     occLines.add( line );                       break;
        
      case VERTS :    pts.add( parseVert( line ) );          break;
      case NAVMESH :  parseMeshTri( nmb, line );             break;
      case GEOMMESH : parseMeshTri( gmb, line );             // ignored: takes no nav tri file-order index
        // parseMeshTri always records its triangle under the key size()-1, so removing that key
        // takes the geommesh triangle back out and keeps navmesh numbering consecutive.
        d_triFileOrder.remove( d_triFileOrder.size() - 1 );  break;
        
      case PARAM :    parseParam( line );                    break;
      case PROFILES : profLines.add( line );                 break;
      case EDGES :    edgeLines.add( line );                 break;
      case STAIRS :   parseStair( line );                    break;
        
      case ELEVATOR_DISCHARGE: parseElevator( line );          break;
      case ELEVATOR_LEVEL_DATA: parseElevatorLevelData( line ); break;
      case ELEVATOR_LINKS: parseElevatorLink( line );        break;
      case ELEVATOR_PRIORITY: parseElevatorPriority( line ); break;
        
      // Blockages are built immediately against mats, so the materials section must come first.
      case BLOCKAGES: parseBlockage( line, mats );              break;
        
      case CAMERAS: parseCamera( line );                     break;
      case EVENTS: eventLines.add( line );                        break;
      
      case META: parseMeta( line );                          break;
        
      case UNKNOWN :
        System.out.println( "Ignoring Line: " + line );
        break;
      }
    }
    
    // Sanity checks
    if( gmb != null ) {
      // Geommesh lines are still read into gmb, but gmb is not passed on beyond this warning.
      System.err.println(
          "WARNING: Section geommesh is deprecated and will be ignored." );
    }
    
    // Passes the still-empty profiles list for finishParsing to fill.
    finishParsing( nmb, profiles, edgeLines, occLines, profLines, eventLines );
  }
  
  /**
   * Completes parsing once all sections have been read: builds the mesh,
   * then creates profiles, occupants and events.
   * 
   * @param nmb
   *          - I/V: navigation mesh builder
   * @param profiles
   *          - I/V: Occupant profiles, filled from the profile data
   * @param edgeLines
   *          - I/V: edge data
   * @param occLines
   *          - I/V: placed occupant data
   * @param profLines
   *          - I/V: profile data
   * @param eventLines
   *          - I/V: event data
   * @throws IOException
   * @see #run
   */
  public void finishParsing(MeshBuilder nmb, List<List<IGoal>> profiles,
      List<String> edgeLines,
      List<String> occLines, List<String> profLines,
      List<String> eventLines) throws IOException
  {
    // now that mesh is known, fix blockage tri indexes
    for( Blockage b : d_kb.getBlockages() ) {
      // Each blockage holds triangle positions counted over navmesh lines in the file; every entry
      // of the array getTriIds returns is overwritten with nmb.indexOf of the MTri recorded at
      // that position, so it follows the builder's numbering. parseBlockage has already refused
      // positions whose entry is null.
      int[] ids = b.getTriIds();
      for( int i = 0; i < ids.length; i++ ) {
        int oldId = ids[i];
        ids[i] = nmb.indexOf(  d_triFileOrder.get( oldId ) );
      }
    }
    
    // once all tris and nodes are known, create edges
    for( String e : edgeLines ) {
      // Edges are added to the builder before finish, since they become part of the mesh being
      // built.
      parseEdge( nmb, e );
    }
    // Finishing here makes d_kb.getMesh() available to GOTO POINT goals in profiles and to
    // OccAdder.
    Mesh nm = nmb.finish( new ArrayList<>(), new ConstantUnitSrc( SI.METER ));
    d_param.out.println("mesh has " + nm.getTris().length + " triangles" );
    d_kb.setMesh( nm );
    
    for( String profLine : profLines ) {
      profiles.add( parseOccProf( profLine ) );
    }
    
    // Both generators are seeded with 0, so default seeds and priorities repeat from run to run
    // for the same occupant lines; each draws only for accepted occupants that lack an explicit
    // rseed or priority.
    Random occSeed = new Random( 0 ), occPri = new Random( 0 );
    OccAdder occAdder = new OccAdder( d_kb.getMesh() );
    // A null occupant is only reported, so the remaining lines are still processed.
    for( String occLine : occLines ) {    
      Occupant o = parseOcc( occLine, occAdder, occSeed, occPri, profiles );
      if( o == null ) {
        System.err.println(
            "Invalid occupant specified: " + occLine );
      }
    }
    // occAdder.finish and d_kb.init() run once, after the last occupant and before any event is
    // parsed.
    occAdder.finish( d_kb );
    d_kb.init();
    
    // Events refer to the mesh and blockages, so they are parsed last
    for( String e : eventLines ) {
      parseEvent( e );
    }
  }
  
  /**
   * The whole trimmed line must be an integer; any other text makes parseInt throw
   * NumberFormatException.
   */
  public int parseVersion( String line )
  {
    return Integer.parseInt(line);
  }
  
  public Material parseMat( String line )
  {
    // Format: [header:] name worldWidth worldHeight; materials are numbered by their order, which
    // blockages use as their material index.
    String[] tokens = getTokens( line, true );
    String name     = tokens[0];
    double   worldWidth = Double.parseDouble( tokens[1] );
    double   worldHeight = Double.parseDouble( tokens[2] );
    return new Material( name, worldWidth, worldHeight );
  }
  
  public void parseNode( String line )
  {
    // Only the first token names the node; its position in d_kb.getNodes() becomes the index used
    // by doors, stairs, mesh triangles, edges, elevators and goals.
    String[] tokens = getTokens( line, true );
    String name = tokens[0];
    
    ANode n = new ANode( name );
    d_kb.addNode( n );
  }
  
  public void parseDoor( String line ) throws IOException
  {
    // Format: nodeIx effWidth pre post flowrate [dir], where "-" stands for no node, no flowrate
    // or no direction. Example: "3 0.9 1 - Infinity dir+" gives node 3 a door from node 1 to no
    // node, an unlimited flowrate and a positive direction.
    TokenIterator it = new TokenIterator( getTokens( line, true ) );
    
    int    nix = it.nextInt();
    ANode  n   = d_kb.getNodes().get( nix );
    double effWidth = it.nextDouble();
    String preToken = it.next();
    ANode node1 = null;
    if( !preToken.equals( "-" ) ) {
      node1 = d_kb.getNodes().get( Integer.parseInt( preToken ) );
    }
    String postToken = it.next();
    ANode node2 = null;
    if( !postToken.equals( "-" ) ) {
      node2 = d_kb.getNodes().get( Integer.parseInt( postToken ) );
    }
    
    // Create DoorQueueData
    IDoorFlowrate flowrate = parseFlowrate( it );
    
    // determine one-way or reversible
    DoorDir doorDir = parseDoorDir( it );
    
    // Queue data is created before the direction is set; a missing or "-" direction token calls
    // setDoorDir(null).
    n.createDoorQueueData( d_kb, getParam(), node1, node2, flowrate, effWidth );
    n.setDoorDir( doorDir );
  }
  
  private IDoorFlowrate parseFlowrate( TokenIterator it ) throws IOException
  {
    IDoorFlowrate flowrate = null;
    // Double.parseDouble accepts "Infinity", which selects the shared UNLIMITED rate; a finite
    // value becomes a Fixed rate, and "-" yields null.
    String frToken = it.next();
    if( frToken.equals( "-" ) ) {
      flowrate = null;
      
    } else {
      Double fr = Double.parseDouble( frToken );
      flowrate = Double.isInfinite( fr ) ?
          IDoorFlowrate.UNLIMITED :
          new IDoorFlowrate.Fixed( fr );
    }
    
    return flowrate;
  }
  
  private DoorDir parseDoorDir( TokenIterator it ) throws IOException
  {
    DoorDir doorDir = null;
    // The direction is optional: at the end of the line it stays null, but any token other than
    // "-", "dir+" or "dir-" raises an IOException.
    if( it.hasMore() ) {
      String token = it.next();
      if( token.equals( "-" ) ) {
        doorDir = null;
        
      } else if( token.equals( "dir+" ) ) {
        doorDir = DoorDir.POSITIVE;
        
      } else if( token.equals( "dir-" ) ) {
        doorDir = DoorDir.NEGATIVE;
        
      } else {
        throw new IOException( String.format( "Unknown door direction: %s", token ) );
      }
    }
    return doorDir;
  }
  
  public void parseStair( String line )
  {
    // Format: nodeIx rise tread; the node gains stair data built from these two values.
    String[] tokens = getTokens( line, true );
    int    nix = Integer.parseInt( tokens[0] );
    ANode  n   = d_kb.getNodes().get( nix );
    double rise  = Double.parseDouble( tokens[1] );
    double tread = Double.parseDouble( tokens[2] );
    n.createStairData( d_kb, rise, tread );
  }
  
  public Occupant parseOcc(String line, OccAdder occAdder, Random occSeed, Random occPri, List<List<IGoal>> profiles )
  {
    // Delimiters include ':', '=' and ';', so "delay=5" and "delay:5" both split into a key and a
    // value, after the header up to the first ':' is dropped. The first six tokens are id, type,
    // profile index and x y z; the rest are key/value pairs.
    String[] tokens = getTokens( line, " ,:=;", true );
    int pos = 0;
    
    // Fixed parameters
    String id = tokens[pos++];
    String type = tokens[pos++];
    int profix = Integer.parseInt( tokens[pos++] );
    List<IGoal> profile = profiles.get( profix );
    Point3d p = new Point3d( Double.parseDouble( tokens[pos++] ),
        Double.parseDouble( tokens[pos++] ), Double.parseDouble( tokens[pos++] ) );
    
    // Check for start delay time
    for( int i=pos; i<tokens.length - 1; i+=2 ) {
      String key = tokens[i];
      if( key.equalsIgnoreCase( "delay" )) {
        double delay = Double.parseDouble( tokens[i+1] );
        // A zero or negative delay leaves the profile as given; only the first delay key counts.
        if( 0 < delay ) {
          // Need to add WaitGoal as initial goal in profile
          List<IGoal> newProf = new ArrayList<IGoal>( profile.size() + 1 );
          newProf.add( new WaitGoal( delay ) );
          newProf.addAll( profile );
          profile = newProf;
        }
        break;
      }
    }
    
    // Create occupant ASAP
    Occupant o = occAdder.add( id, type, profile, p );
    // A null from occAdder means the occupant was not added; no variable parameters are read, and
    // finishParsing reports the line.
    if( null == o ) {
      return null;
    }
    
    // Variable Parameters
    Long rseed = null;
    double priority = Double.NaN;
    Color3b rawColor = (Color3b) Occupant.DEF_COLOR.clone();
    
    for( int i=pos; i<tokens.length - 1; i+=2 ) {
      String key = tokens[i];
      String val = tokens[i+1];
      if( key.equalsIgnoreCase( "maxVel" ) ) {
        o.maxVel = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "accelFactor" ) ) {
        o.accelFactor = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "radius" ) ) {
        o.radius = Float.parseFloat( val );
        
      } else if( key.equalsIgnoreCase( "height" ) ) {
        o.height = Float.parseFloat( val );
        
      } else if( (key.equalsIgnoreCase( "ca" )  &&  d_version == VERSION_001)
          || (key.equalsIgnoreCase( "cr" ) && d_version > VERSION_001) ) {
        // Before version 2 the red key is "ca"; from version 2 on it is "cr". A key that does not
        // fit the version falls through to the unknown-parameter warning.
        rawColor.x = parseColorComp( val );
        
      } else if( key.equalsIgnoreCase( "cg" ) ) {
        rawColor.y = parseColorComp( val );
        
      } else if( key.equalsIgnoreCase( "cb" ) ) {
        rawColor.z = parseColorComp( val );
        
      } else if( key.equalsIgnoreCase( "reacTime" ) ) {
        o.reacTime = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "rseed" ) ) {
        rseed = new Long( val );
      
      } else if( key.equalsIgnoreCase( "priority" ) ) {
        priority = Double.parseDouble( val );
      
      } else if( key.equalsIgnoreCase( "minSqueezeFactor" ) ) {
        o.minSqueezeFactor = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "persistTime" ) ) {
        o.persistTime = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "collisionResponseTime" ) ) {
        o.collisionResponseTime = Float.parseFloat( val );
        
      } else if( key.equalsIgnoreCase( "comfortDist" ) ) {
        o.comfortDist = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "slowFactor" ) ) {
        o.slowFactor = Float.parseFloat( val );
      
      } else if( key.equalsIgnoreCase( "reqAssist" ) ) {
        o.reqAssistedBy = Boolean.parseBoolean( val );
      
      } else if( key.equalsIgnoreCase( "canUseStairs" ) ) {
      	o.canUseStairs = Boolean.parseBoolean( val );
      	
      } else if( key.equalsIgnoreCase( "obeyOnewayDoors" ) ) {
      	o.obeyOnewayDoors = Boolean.parseBoolean( val );
      	
      } else if( key.equalsIgnoreCase( "walkOnEscalators" ) ) {
      	o.walkOnMovingTerrain = Boolean.parseBoolean( val );
      	
      } else if( key.equalsIgnoreCase( "localQueueTimeFactor" ) ) {
      	o.localQueueTimeFactor = Double.parseDouble( val );
      	
      } else if( key.equalsIgnoreCase( "localTravelTimeFactor" ) ) {
      	o.localTravelTimeFactor = Double.parseDouble( val );
      	
      } else if( key.equalsIgnoreCase( "tailTimeFactor" ) ) {
      	o.tailTimeFactor = Double.parseDouble( val );
      	
      } else if( key.equalsIgnoreCase( "currDoorFactor" ) ) {
      	o.currDoorFactor = Double.parseDouble( val );
      	
      } else if( key.equalsIgnoreCase( "distTravelledFactor" ) ) {
      	o.distTravelledFactor = Double.parseDouble( val );
      	
      } else if( key.equalsIgnoreCase( "delay" )) {
      	// ignore, parsed above
      } else {
        System.err.printf( "warning: %s \"%s\" (ignored)\n", "unknown occupant parameter", key );
      }
    }
    
    // Interns the color: the first occupant with a given RGB stores its own instance, and later
    // ones reuse it.
    if( !d_colorPool.containsKey( rawColor ) ) {
      d_colorPool.put( rawColor, rawColor );
    }
    o.visColor = d_colorPool.get( rawColor );    
    // An explicit rseed wins; otherwise a seed is drawn from occSeed.
    o.rseed = rseed != null ? rseed.longValue() : theUtil.randomSeed( occSeed );
    if( Double.isNaN( priority ) ) {
      priority = OccPriority.init( 0, occPri.nextDouble() );
    }
    o.priority = priority;
    
    return o;
  }
  
  /**
   * Maps a 0..1 component to 0..255 held in a signed byte: 0.5 gives 127 (the fraction is
   * dropped), and 1.0 gives 255, which reads as -1 as a byte but keeps the bits 0xFF.
   */
  private static byte parseColorComp(String str)
  {
    return (byte) (Float.parseFloat( str ) * 255);
  }
  
  public Point3d parseVert(String line)
  {
    // Format: x y z; vertices are numbered by order, which triangle lines use.
    String[] tokens = getTokens( line, true );
    return new Point3d( 
        Double.parseDouble( tokens[0] ),
        Double.parseDouble( tokens[1] ),
        Double.parseDouble( tokens[2] ));
  }
    
  public boolean parseMeshTri( MeshBuilder mb, String line )
  {
    // Format: nodeIx terrain v1 v2 v3, where the v values are positions in the verts list.
    String[] tokens = getTokens( line, true );
    
    //  n, terrain, p1, p2, p3
    String nixUnparsed = tokens[0];
    String tn          = tokens[1];
    
    Terrain terrain;
    terrain = null;
    // Only "open" and "stair" are recognized; any other name passes a null terrain to the builder.
    // Every stair triangle shares the single d_stairTerrain instance.
    if( tn.equalsIgnoreCase( "open" ) ) {
      terrain = Terrain.OPEN;
      
    } else if( tn.equalsIgnoreCase( "stair" ) ) {
      terrain = d_stairTerrain;
    }
    
    int p1Ix = Integer.parseInt( tokens[2] );
    int p2Ix = Integer.parseInt( tokens[3] );
    int p3Ix = Integer.parseInt( tokens[4] );
    int nix = Integer.parseInt( nixUnparsed );
    
    MTri tri = mb.addTri( d_kb.getNodes().get( nix ), terrain, p1Ix, p2Ix, p3Ix );
    // a rejected tri keeps its file-order index (null), so later tris keep theirs
    d_triFileOrder.put( d_triFileOrder.size(), tri );
    if( tri != null ) {
      return true;
    }
    
    // The number reported is the file-order index just recorded for the rejected triangle.
    System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size() - 1 );
    return false;
  }
  
  private Point3d parsePoint3d( TokenIterator it ) throws IOException
  {
    return new Point3d( it.nextDouble(), it.nextDouble(), it.nextDouble() );
  }
  
  private Vector3d parseVector3d( TokenIterator it ) throws IOException
  {
    return new Vector3d( it.nextDouble(), it.nextDouble(), it.nextDouble() );
  }
  
  private Point2d parsePoint2d( TokenIterator it ) throws IOException
  {
    return new Point2d( it.nextDouble(), it.nextDouble() );
  }
  
  private double[] parseDoubles( TokenIterator it, int count ) throws IOException
  {
    double[] doubles = new double[count];
    for( int i = 0; i < count; i++ ) {
      doubles[i] = it.nextDouble();
    }
    return doubles;
  }
  
  private Point3d parsePoint3d( String str )
  {
    // Splits on parentheses, spaces and commas, so "(1.5, 2, 0)" gives three numbers.
    List<String> tokens = CSVLineParser.parse( str, "() ,", "" );
    return new Point3d( Double.parseDouble( tokens.get(0) ),
        Double.parseDouble( tokens.get(1) ),
        Double.parseDouble( tokens.get(2) ) );
  }
  
  private Collection<ANode> parseNodeList( String token )
  {
    Collection<ANode> nodes;
    // "nearest" and "any" (in any case) give a null collection, which ExitGoal receives as is;
    // otherwise the token is a list of node indexes such as "(2,5)", returned unmodifiable.
    if( token.equalsIgnoreCase( "nearest" ) || token.equalsIgnoreCase( "any" ) ) {
      nodes = null;
      
    } else {
      try {
        List<String> tokens = CSVLineParser.parse( token, "() ,", "" );
        Collection<ANode> tempNodes = new ArrayDeque<ANode>();
        for( String nToken : tokens ) {
          int nIndex = Integer.parseInt( nToken );
          tempNodes.add( d_kb.getNodes().get( nIndex ) );
        }
        nodes = Collections.unmodifiableCollection( tempNodes );
        
      } catch( NumberFormatException nfe ) {
        throw nfe;
      }
    }
    return nodes;
  }
  
  private static String format( Point3d pt )
  {
    return String.format( "(%.2f, %.2f, %.2f)", pt.x, pt.y, pt.z);
  }
  
  private IGoal parseGoal( String goalToken ) throws IOException
  {
    IGoal goal = null;
    // Parentheses are passed as quote characters, so a group like "(1, 2, 3)" survives the split
    // on spaces and commas as one token. The first token is the operator, and the rest are
    // consumed from the front.
    List<String> tokens = CSVLineParser.parse( goalToken, " ,", "()" );
    
    // Parse the operator
    String opToken = tokens.remove( 0 );
    if( opToken.equalsIgnoreCase( "GOTO" ) ) {
      String destToken = tokens.remove( 0 );
      if( destToken.equalsIgnoreCase( "POINT" ) ) {
        Point3d pt = parsePoint3d( tokens.remove( 0 ) );
        double radius = Double.parseDouble( tokens.remove( 0 ) );
        
        // The point must lie on the finished mesh, which is why profiles are parsed in
        // finishParsing after setMesh.
        Tri tri = d_kb.getMesh().getTri( pt );
        if( null != tri ) {
          goal = new PointGoal( new ITpSource.ConstTpSource( new TriPoint( tri, pt ) ), radius );
          
        } else {
          String msg = String.format(
              Intl.intl( "GOTO POINT, %s, is not located on navigation mesh." ),
              format( pt ) );
          throw new IOException( msg );
        }
        
      } else if( destToken.equalsIgnoreCase( "OCCUPANT" ) ) {
        // The occupant index is passed with the KB to AgentTpSource; no range check is made here.
        int occIndex = Integer.parseInt( tokens.remove( 0 ) );
        double radius = Double.parseDouble( tokens.remove( 0 ) );
        
        // Follow the occupant with the given index
        goal = new PointGoal( new ITpSource.AgentTpSource( d_kb, occIndex ), radius );
        
      } else if( destToken.equalsIgnoreCase( "EXIT" ) ){
        Collection<ANode> exits = parseNodeList( tokens.remove( 0 ) );
        goal = new ExitGoal( exits );
      
      } else if( destToken.equalsIgnoreCase( "ROOM" ) ) {
        Collection<ANode> rooms = new ArrayList<ANode>();
        while( !tokens.isEmpty() ) {
          int n = Integer.parseInt( tokens.remove( 0 ) );
          rooms.add( d_kb.getNodes().get( n ) );
        }
        goal = new RoomGoal( rooms );
        
        
        
      } else {
        // Any other destination token is itself read as a node list, so "GOTO nearest" and "GOTO
        // (4,7)" both produce exit goals.
        Collection<ANode> exits = parseNodeList( destToken );
        goal = new ExitGoal( exits );
      }
      
    } else if( opToken.equalsIgnoreCase( "WAIT" ) ) {
      
      // format is WAIT POINT <dest> <duration>
      if( tokens.get( 0 ).equalsIgnoreCase( "POINT" ) ) {
        // For backwards compat, but ignores point.
        tokens.remove( 0 ); // POINT
        tokens.remove( 0 ); // <dest>
      }
      
      // With two or more tokens left, the first is a node and is dropped, and the next is the
      // duration. Example: "WAIT 3 10" waits 10, and "WAIT POINT (1,2,0) 10" drops POINT and the
      // point, then waits 10.
      if( tokens.size() >= 2 ) {
        tokens.remove( 0 ); // Node, ignore
      }
      
      // And wait for duration
      double duration = Double.parseDouble( tokens.remove( 0 ) );
      goal = new WaitGoal( duration );
      
      
    } else if( opToken.equalsIgnoreCase( "WAIT_INTERVAL" ) ) {
      double interval = Double.parseDouble( tokens.remove( 0 ) );
      goal = new WaitIntervalGoal( interval );
      
    } else if( opToken.equalsIgnoreCase( "WAIT_TIME" ) ) {
      double wakeTime = Double.parseDouble( tokens.remove( 0 ) );
      goal = new WaitTime( wakeTime );
      
    } else if( opToken.equalsIgnoreCase( "WAIT_UNTIL_INSIDE" ) ) {
      // Like GOTO ROOM, this reads every remaining token as a node index.
      Collection<ANode> nodes = new ArrayList<>();
      while( ! tokens.isEmpty() ) {
        int n = Integer.parseInt( tokens.remove( 0 ) );
        nodes.add( d_kb.getNodes().get( n ) );
      }
      goal = new WaitUntilInsideGoal( nodes );
    }
        
    // An operator not matched above leaves goal null, and that null is returned.
    return goal;
  }
  
  public List<IGoal> parseOccProf( String profStr ) throws IOException
  {
    List<IGoal> profile = new ArrayList<IGoal>();
    // Goals are separated by ';' and keep their file order; text up to the first ':' is dropped as
    // a header.
    for( String s : getTokens( profStr, ";", true ) ) {
      profile.add( parseGoal( s ) );
    }
    return profile;
  }
  
  public void parseElevator( String elevatorStr ) throws IOException
  {
    // <node-index> <open time> <close time> <radius factor> <max density>
    
    String[] tokens = getTokens( elevatorStr, true );
    
    // Format: nodeIx openTime closeTime radiusFactor maxDensity; elevators are numbered by order,
    // which level, link and priority lines use.
    int nodeIx = Integer.parseInt( tokens[0] );
    ANode controller = d_kb.getNodes().get( nodeIx );
    double openTime = Double.parseDouble( tokens[1] );
    double closeTime = Double.parseDouble( tokens[2] );
    double rFactor = Double.parseDouble( tokens[3] );
    double maxDensity = Double.parseDouble( tokens[4] );
    Elevator elevator = new Elevator( controller,
        openTime, closeTime,
        rFactor, maxDensity );
    // The animation id is the elevator count before adding, which is the index this elevator will
    // have; the first elevator gets 0.
    controller.setAnimationId( d_kb.getElevatorControl().getElevators().size() );
    d_kb.getElevatorControl().addElevator( elevator );
  }
  
  public void parseElevatorLevelData( String elevatorLevelDataStr ) throws IOException
  {
    // <elevator index> <node index> <level id> [<open time> <close time>] <pickup time> <discharge time> <first available time>
    
    String[] tokens = getTokens( elevatorLevelDataStr, false );
    int pos = 0;
    
    // No header is stripped here, so a ':' stays part of a token. Format: elevatorIx nodeIx
    // levelId, then optional open and close times, then pickup, discharge and first-available
    // times.
    int elevatorIx = Integer.parseInt( tokens[pos++] );
    int platformNIx = Integer.parseInt( tokens[pos++] );
    ANode platformN = d_kb.getNodes().get( platformNIx );
    int levelId = Integer.parseInt( tokens[pos++] );
    
    // open time, close time
    double openTime;
    double closeTime;
    // Seven or more tokens mean the open and close times are present. Example: "0 12 2 5 6 1 1 0"
    // gives open 5, close 6, pickup 1, discharge 1, first 0; "0 12 2 1.5 2 0" sets open and close
    // to 0, with pickup 1.5, discharge 2, first 0.
    if( tokens.length >= 7 ) {
      openTime = Double.parseDouble( tokens[pos++] );
      closeTime = Double.parseDouble( tokens[pos++] );
    } else {
      openTime = 0;
      closeTime = 0;
    }
    
    double pickupTime = Double.parseDouble( tokens[pos++] );
    double dischargeTime = Double.parseDouble( tokens[pos++] );
    double tFirstAvailable = Double.parseDouble( tokens[pos++] );
    
    ElevatorLevel level = new ElevatorLevel( levelId, platformN, openTime, closeTime,
        pickupTime, dischargeTime,
        tFirstAvailable );
    
    // The elevator must already exist from the discharge section.
    d_kb.getElevatorControl().getElevator( elevatorIx ).addLevel( level );
  }
  
  public void parseElevatorLink( String elevatorLinkStr ) throws IOException
  {
    // Every token is an elevator index; all listed elevators are linked in one call, in the order
    // given.
    String[] tokens = getTokens( elevatorLinkStr, false );
    
    ElevatorControl elevatorControl = d_kb.getElevatorControl();
    Deque<Elevator> elevators = new ArrayDeque<Elevator>();
    for( String elevIdString : tokens ) {
      elevators.add( elevatorControl.getElevator( Integer.parseInt( elevIdString ) ) );
    }
    
    d_kb.getElevatorControl().linkElevators( elevators );
  }
  
  public void parseElevatorPriority( String elevatorPri )
  {
    // <el ix> <floor 1> <floor 2> ... <floor n>
    String[] tokens = getTokens( elevatorPri, false );
    
    int pos = 0;
    int elevIx = Integer.parseInt( tokens[pos++] );
    
    List<Integer> floors = new ArrayList<>();
    // Every token after the elevator index is a floor number, kept in order.
    for( int i=pos; i<tokens.length; i++ ) {
      floors.add( Integer.parseInt( tokens[i] ) );
    }
    
    Elevator elevator = d_kb.getElevatorControl().getElevator( elevIx );
    elevator.setTopPriorityFloors( floors );
  }
  
  private static int[] parseIndexes( TokenIterator it, int n )
  {
    // Reads at most n integers, capped by what remains; callers pass Integer.MAX_VALUE to take the
    // rest of the line, and an empty rest gives an empty array.
    n = Math.min( it.getRemaining(), n );
    int[] ixs = new int[n];
    for( int i = 0; i < n; i++ ) {
      ixs[i] = it.nextInt();
    }
    return ixs;
  }
  
  public void parseBlockage( String blockageStr, List<Material> materials ) throws IOException
  {
    
    // Format: name [matIndex, from version 4] velFactor triIx...; a matIndex of -1 (always the
    // case before version 4) means no material. The triangle numbers count navmesh lines in the
    // file, and finishParsing later converts them to mesh indexes.
    TokenIterator it = new TokenIterator( getTokens( blockageStr, true ) );
    String name = it.next();
    int matIndex = -1;
    if( d_version >= VERSION_004 ) {
      matIndex = it.nextInt();
    }
    double velFactor = it.nextDouble();
    
    int[] indexes = parseIndexes( it, Integer.MAX_VALUE );
    // verify tris
    for( int ix : indexes ) {
      // Positions beyond the navmesh lines read so far, and those whose triangle was rejected, map
      // to null and are refused, so the navmesh section must come before blockages.
      if( d_triFileOrder.get( ix ) == null ) {
        throw new IOException( String.format( Intl.intl( "Invalid tri index: %d" ), ix ) );
      }
    }
    
    // At outer level, must convert index to actual mat
    Material mat = matIndex == -1 ? null : materials.get( matIndex );
    
    // Create blockage
    int id = getKB().getBlockages().size();
    // The id equals the blockage's position in the KB list, which is how events address blockages
    // by number.
    Blockage b = new Blockage( id, name, mat, velFactor, indexes );
    getKB().addBlockage( b );
  }
  
  public void parseCamera( String cameraStr ) throws IOException
  {
    // <name> <2d?> <fov> <pos> <targ> <up> <zoom factor> <zoom pos x> <zoom pos y> <ptz?> [if ptz <ptz orient> <pan spec> <tilt spec> <zoom spec>]
    TokenIterator it = new TokenIterator( getTokens( cameraStr, " ,()", true ) );
    
    // Tokens are split on spaces, commas and parentheses, so a point may be written as "(1, 2, 3)"
    // or as three plain numbers.
    Camera cam = new Camera( getKB().getCameras().size() );
    
    cam.set( Camera.PROP_NAME, it.next() );
    String typeToken = it.next();
    // Only the exact, case-sensitive token "2D" gives an orthographic camera; anything else gives
    // a perspective camera.
    Camera.Type type = typeToken.equals( "2D" ) ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;
    cam.set( Camera.PROP_TYPE, type );
    cam.set( Camera.PROP_FOV, it.nextDouble() );
    cam.set( Camera.PROP_LOC, parsePoint3d( it ) );
    cam.set( Camera.PROP_REF, parsePoint3d( it ) );
    cam.set( Camera.PROP_UP, parseVector3d( it ) );
    cam.set( Camera.PROP_ZOOM, it.nextDouble() );
    cam.set( Camera.PROP_ZOOM_LOC, parsePoint2d( it ) );
    // Any nonzero integer enables the pan-tilt-zoom block, which then needs an orientation vector
    // followed by three specs of three numbers each.
    boolean ptz = it.nextInt() != 0;
    cam.set( Camera.PROP_SECURITY, ptz );
    if( ptz ) {
      
      cam.set( Camera.PROP_PTZ_ORIENT, parseVector3d( it ) );
      
      cam.set( Camera.PROP_PAN_INFO, parsePTZSpec( it ) );
      cam.set( Camera.PROP_TILT_INFO, parsePTZSpec( it ) );
      cam.set( Camera.PROP_ZOOM_INFO, parsePTZSpec( it ) );
    }
    
    getKB().addCamera( cam );
  }
  
  private static Camera.PTZSpec parsePTZSpec( TokenIterator it )
  {
    return new Camera.PTZSpec( it.nextDouble(), it.nextDouble(), it.nextDouble() );
  }
  
  public void parseMeta( String meta )
  {
    getKB().addMetaData( meta );
  }
  
  public void parseEvent(String eventStr) throws IOException
  {
    BitSet quoted = new BitSet();
    // The double quote is the quote character, and quoted records which token positions were
    // quoted; position 2 is the blockage token that follows time and command.
    List<String> tokenList = CSVLineParser.parse( eventStr, " ,", "\"", quoted );
    
    TokenIterator it = new TokenIterator( tokenList );
    double time = it.nextDouble();
    
    String command = it.next();
    if( command.equalsIgnoreCase( CMD_ADD_BLOCKAGE ) ) {
      // Each matching blockage gets its own event at the same time.
      for( Blockage blocker : findBlockages( it.next(), quoted.get( 2 ) ) ) {
        d_kb.addEvent( time, new EngineOp.AddBlockage( blocker ) );
      }
      
    } else if( command.equalsIgnoreCase( CMD_REMOVE_BLOCKAGE ) ) {
      for( Blockage blocker : findBlockages( it.next(), quoted.get( 2 ) ) ) {
        d_kb.addEvent( time, new EngineOp.RemoveBlockage( blocker ) );
      }
      
    } else if( command.equalsIgnoreCase( CMD_OPEN_DOOR ) || command.equalsIgnoreCase( CMD_CLOSE_DOOR ) ) {
      
      int ix = it.nextInt();
      ANode doorN = d_kb.getNodes().get( ix );
      ITimeEstimate doorClosed;
      // Opening passes a null closed-until estimate; closing passes FOREVER.
      if( command.equalsIgnoreCase( CMD_OPEN_DOOR ) ) {
        
        doorClosed = null;
      } else {
        doorClosed = ITimeEstimate.FOREVER;
      }
      d_kb.addEvent( time, new EngineOp.SetDoorClosed( doorN, doorClosed ) );
      
    } else if( command.equalsIgnoreCase( CMD_SET_SPEED_MOD ) ) {
      // Format: time set_speed_mod CONSTANT|FACTOR amount triIx...; these triangle indexes address
      // the finished mesh's triangle array directly, unlike blockage indexes, which are remapped
      // from file order.
      String value = it.next();
      double amt = it.nextDouble();
      SpeedModifier.Type type;
      if( value.equalsIgnoreCase( "CONSTANT" ) ) {
        type = SpeedModifier.Type.CONSTANT;
      } else if( value.equalsIgnoreCase( "FACTOR" ) ) {
        type = SpeedModifier.Type.FACTOR;
      } else {
        String msg = String.format( Intl.intl( "Invalid speed modifier type: %s" ), value );
        throw new IOException( msg );
      }
      SpeedModifier sm = new SpeedModifier( type, amt );
      
      int[] ixs = parseIndexes( it, Integer.MAX_VALUE );
      List<Tri> modTris = getTris( ixs );
      
      d_kb.addEvent( time, new EngineOp.SetSpeedModifier( modTris, sm ) );
    } else {
      throw new IllegalArgumentException( "Unknown Command: " + command );
    }
  }
  
  private List<Blockage> findBlockages( String blockageToken, boolean named )
  {
    List<Blockage> blocks;
    // A quoted token is always a name. An unquoted token is first tried as a blockage position,
    // and a non-number or a position at or beyond the count falls back to lookup by name. Example:
    // with 3 blockages, "1" picks the second, while "7" and "door" are looked up by name.
    if( named ) {
      blocks = d_kb.getBlockages( blockageToken );
    } else {
      int index;
      try {
        index = Integer.parseInt( blockageToken );
        if( index >= d_kb.getBlockages().size() ) {
          throw new NumberFormatException();
        }
        Blockage blocker = d_kb.getBlockages().get( index );
        blocks = Arrays.asList( blocker );
      } catch( NumberFormatException nfe ) {
        // not a valid index, look up by name
        blocks = d_kb.getBlockages( blockageToken );
      }
    }
    
    return blocks;
  }
  
  private List<Tri> getTris( int[] ixs ) throws IOException
  {
    Tri[] allTris = d_kb.getMesh().getTris();
    List<Tri> modTris = new ArrayList<Tri>( ixs.length );
    for( int ix : ixs ) {
      // Both bounds are checked, so a negative or too-large index raises an IOException that names
      // it.
      if( ix >= allTris.length || ix < 0 ) {
        String msg = String.format( Intl.intl( "Invalid tri index: %d" ), ix );
        throw new IOException( msg );
      }
      modTris.add( allTris[ix] );
    }
    return modTris;
  }
  
  public void parseEdge(MeshBuilder nmb, String edgeLine)
  {
    String[] tokens = getTokens( edgeLine, true );
    // door and exit_door take a node index plus two integers passed to the builder, boundary takes
    // two integers, and any other kind stops parsing with a RuntimeException.
    if( tokens[0].equalsIgnoreCase( "door" ) ) {
      nmb.addDoorEdge( d_kb.getNodes().get( Integer.parseInt( tokens[1] ) ),
          Integer.parseInt( tokens[2] ),
          Integer.parseInt( tokens[3] ));
      
    } else if( tokens[0].equalsIgnoreCase( "exit_door" ) ) {
      nmb.addExitDoorEdge( d_kb.getNodes().get( Integer.parseInt( tokens[1] ) ),
          Integer.parseInt( tokens[2] ),
          Integer.parseInt( tokens[3] ));
    
    } else if( tokens[0].equalsIgnoreCase( "boundary" ) ) {
      nmb.addBoundaryEdge( Integer.parseInt( tokens[1] ), Integer.parseInt( tokens[2] ) );
    } else {
      throw new RuntimeException( "unknown edge type: " + tokens[0] );
    }
  }
  
  public void parseParam(String paramLine)
  {
    // No header is stripped: the first token is the parameter name and the second its value, both
    // given to Param as strings; any extra tokens are ignored.
    String[] tokens = getTokens( paramLine, false );
    d_param.set( tokens[0], tokens[1] );
  }
  
  //  - - -   P r i v a t e   M e t h o d s   - - -
  /**
   * Divides line into tokens by the delimiters provided, using
   * double quotes for quoting.
   * 
   * @param line
   *          Line of text to parse for data
   * @param skipHeader
   *          True if line header (up to the first ':') should be removed
   * @return Array of parsed tokens
   */
  private String[] getTokens(String line, String delim, boolean skipHeader)
  {
    // Without a ':', indexOf returns -1, so the substring starts at 0 and the whole line is kept;
    // with one, everything up to and including the first ':' is dropped.
    if (skipHeader) {
      line = line.substring(line.indexOf(':') + 1);
    }
    
    // Double quotes group text that contains delimiters into one token.
    List<String> tokens = CSVLineParser.parse( line, delim, "\"" );
    return tokens.toArray( new String[tokens.size()] );
  }
  
  private String[] getTokens(String line, boolean skipHeader)
  {
    // The default delimiters are space and comma.
    return getTokens( line, " ,", skipHeader );
  }
    
  private String[] removeEmpty(String[] tokens)
  {
    List<String> nonEmpty = new ArrayList<String>();
    for( String t : tokens ) {
      if( t.length() > 0 )
        nonEmpty.add( t );
    }
    return nonEmpty.toArray(new String[nonEmpty.size()]);
  }
}
