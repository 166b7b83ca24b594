/*
 * Holds one device record as six values fixed at construction: name, MAC address, port, type, a
 * boolean flag and a nickname. It has no setters, and each getter returns its field exactly as it
 * was given, null included.
 */
package net.jaldanix.LightControl;

public class Item_File {
    private String str_name;
    private String str_mac;
    private int int_port;
    private String str_type;
    private boolean bOK;
    private String str_nickName;

        //constructor
    public Item_File(String n,String m,int p, String t, boolean b, String nickName){
    	str_name = n;
    	str_mac = m;
    	int_port = p;
    	str_type = t;
    	bOK = b;
    	str_nickName = nickName;
    }
    public String getname(){
        return str_name;
    }
    public String getmac(){
    	return str_mac;
    }
    public int getport(){
    	return int_port;
    }
    public String gettype(){
    	return str_type;
    }
    public boolean getOK() {
    	return bOK;
    }
    public String getnickName() {
    	return str_nickName;
    }
}
