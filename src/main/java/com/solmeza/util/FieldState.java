package com.solmeza.util;

/**
 * \class FieldState
 * 
 * \brief class to encapsulate several aspects of the state of a field
 */
public class FieldState {
	public String sFld; // < field name string
    public String sRef; // < reference (table) name string
    public int iType;
    public long lRef;
    public boolean bChg;
    
    public static final int OBJ    = 0;
    public static final int INT    = 1;
    public static final int LONG   = 2;
    public static final int FLOAT  = 3;
    public static final int DOUBLE = 4;
    public static final int BOOL   = 5;
    public static final int STRING = 6;
    public static final int DATE   = 7;
    public static final int SARY   = 8;
    public static final int NTOM   = 9;
    
    public Object pVal; // < ptr to the value of this field
    
    /**
     * The field type picks the starting value: 0 for numbers, false, or "" for strings.
     */
    public FieldState( int iType, String pFld ) {
        this.init(iType,pFld,null,null);
    }
    public FieldState( int iType, String pRef, String pFld ) {
        this.init(iType,pFld,pRef,null);
    }
    /**
     * Without a type, two names make a string array field, a long makes an NTOM field holding that
     * reference, and an object makes an OBJ field holding it.
     */
    public FieldState( String pRef, String pFld ) {
        this.init(SARY,pFld,pRef,null);
    }
    public FieldState( String pRef, String pFld, long lRef) {
        this.init(NTOM,pFld,pRef,null);
        this.lRef = lRef;
    }
    public FieldState(String pRef, String pFld, Object po){
        this.init(OBJ,pFld,pRef,po);
    }
    
    /**
     * Every field starts unchanged, with lRef 0 and with copies of the names so later changes to
     * the caller's strings cannot affect it.
     */
    private void init( int iType, String pFld, String pRef, Object po ) {
        this.sFld = pFld != null ? new String(pFld) : null;
        this.sRef = pRef != null ? new String(pRef) : null;
        this.iType = iType;
        this.lRef = 0L;
        this.bChg = false;
        this.pVal = null;
        switch(this.iType) {
        
        	case OBJ: // obj
                this.pVal = po;
            break;
            
            case INT: // int
                this.pVal = new Integer(0);
            break;
                
            case LONG: // long
                this.pVal = new Long(0);
            break;
                
            case FLOAT: // float
                this.pVal = new Float(0);
            break;
                
            case DOUBLE: // double
                this.pVal = new Double(0.0);
            break;
                
            case BOOL: // bool
                this.pVal = new Boolean(false);
            break;
                
            case STRING: // string
                this.pVal = new String("");
            break;
                
            // DATE, SARY and NTOM fields start with a null value, so readers must check for null
            // before using it.
            case DATE: // TODO: NONSTD date
            break;
                
            case SARY: // simple array of strings
                this.pVal = null;
            break;
                
            case NTOM:
                // TODO: NTOM - needs a way to hook into the ID field
                this.pVal = null;
            break;
        }
    }
}
