/*
 * Holds one question to put to a user (variable name, input kind, prompt, bounds, default and
 * drop-down options) and converts it to and from two text forms. getRecordAsList writes one "Key=
 * Value" line per field, and setRecordFromList reads such lines back. getRecordAsString packs the
 * fields into one semicolon-separated string, and setRecordFromString splits such a string apart.
 * Both writers choose which fields to emit by type, and for DropDown both take the options from
 * getItems. The readers assign only keys they recognise and leave every other field as it was.
 */
package cyvavo.engine.userdata;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

public class UserInfoRec 
    {
    /**
     * These constant names must match the "Type" value exactly, because both readers turn it into
     * a constant with UserInfoType.valueOf.
     */
    public enum UserInfoType {String,Integer,Double,DropDown,CheckBox};

    public String variable;
    public UserInfoType type;
    public String question;
    /**
     * Bounds are kept as text, and only Integer and Double records write them.
     */
    public String min;
    public String max;
    public String defaultValue;
    /**
     * Only CheckBox records use this, writing "1" for true and "0" for false; it must be non-null
     * before such a record is written, or unboxing it throws.
     */
    public Boolean defaultIsSelected;
    /**
     * Holds the index of the preselected drop-down option, kept as text.
     */
    public String defaultIndex;
    public List<String> optionList;
    /**
     * None of this class's methods set or read this field.
     */
    public JComponent inputObject;

    /**
     * Creates an empty record for setRecordFromList or setRecordFromString to fill.
     */
    public UserInfoRec()
        {
        }

    /**
     * Sets only the prompt fields and defaultValue, so min, max and optionList stay null.
     */
    public UserInfoRec(UserInfoType type,String variable,String question,String defaultValue)
        {
        this.variable=variable;
        this.type=type;
        this.question=question;
        this.defaultValue=defaultValue;
        }

    /**
     * Also sets the bounds that Integer and Double records write out.
     */
    public UserInfoRec(UserInfoType type,String variable,String question,String min,String max,String defaultValue)
        {
        this.variable=variable;
        this.type=type;
        this.question=question;
        this.min=min;
        this.max=max;
        this.defaultValue=defaultValue;
        }
                            
    /**
     * This overload stores its Boolean in defaultIsSelected, not in defaultValue.
     */
    public UserInfoRec(UserInfoType type,String variable,String question,Boolean defaultValue)
        {
        this.variable=variable;
        this.type=type;
        this.question=question;
        this.defaultIsSelected=defaultValue;
        }

    /**
     * Builds optionList from column 0 of the table, skipping null cells and cells that are blank
     * after trimming; kept items are stored untrimmed. For example, rows "Red", null, "  ", "Blue"
     * give [Red, Blue]. The last String argument goes into defaultIndex.
     */
    public UserInfoRec(UserInfoType type,String variable,String question,String defaultValue,TableModel tableModel)
        {
        this.variable=variable;
        this.type=type;
        this.question=question;
        optionList=new ArrayList<>();
        for(int i=0;i<tableModel.getRowCount();i++)
            {
            if(tableModel.getValueAt(i,0)==null) continue;
            String item=tableModel.getValueAt(i,0).toString();
            if(item.trim().length()>0) optionList.add(item);
            }
        this.defaultIndex=defaultValue;
        }

    /**
     * Writes lines such as "Variable= speed", and a null field prints as "null". A null type makes
     * the switch throw.
     */
    public List<String> getRecordAsList()
        {
        List<String> result=new ArrayList<>();
        switch(type)
            {
            case String: 
                result.add("Type= String");
                result.add("Variable= "+variable);
                result.add("Question= "+question);
                result.add("DefaultValue= "+defaultValue);
                break;
            case Integer:
                result.add("Type= Integer");
                result.add("Variable= "+variable);
                result.add("Question= "+question);
                result.add("Min= "+String.valueOf(min));
                result.add("Max= "+String.valueOf(max));
                result.add("DefaultValue= "+String.valueOf(defaultValue));
                break;
            case Double:
                result.add("Type= Double");
                result.add("Variable= "+variable);
                result.add("Question= "+question);
                result.add("Min= "+String.valueOf(min));
                result.add("Max= "+String.valueOf(max));
                result.add("DefaultValue= "+String.valueOf(defaultValue));
                break;
            case DropDown:
                result.add("Type= DropDown");
                result.add("Variable= "+variable);
                result.add("Question= "+question);
                result.add("Items= "+getItems());
                result.add("DefaultIndex= "+defaultIndex);
                break;
            case CheckBox:
                result.add("Type= CheckBox");
                result.add("Variable= "+variable);
                result.add("Question= "+question);
                result.add("DefaultIsSelected= "+(defaultIsSelected?"1":"0"));
                break;
            }
        return result;
        }

    /**
     * Each line is split on "=" and must yield exactly two parts. "Min= 5" becomes key "Min" and
     * value "5" after trimming, but "DefaultValue=" yields one part and "a=b=c" yields three, and
     * both throw. Unknown keys are skipped.
     */
    public void setRecordFromList(List<String> list) throws Exception
        {
        for(int i=0;i<list.size();i++)
            {
            String[] items=list.get(i).split("=");
            if(items.length!=2) throw new Exception("Error for item: "+list.get(i));
            items[0]=items[0].trim();
            items[1]=items[1].trim();
            switch(items[0])
                {
                // valueOf throws IllegalArgumentException for a name that is not a UserInfoType
                // constant.
                case "Type": type=UserInfoType.valueOf(items[1]); 
                    break;
                case "Variable": variable=items[1]; 
                    break;
                case "Question": question=items[1]; 
                    break;
                case "Min": min=items[1]; 
                    break;
                case "Max": max=items[1]; 
                    break;
                case "DefaultValue": defaultValue=items[1]; 
                    break;
                // Any value other than "1", such as "0" or "true", reads as false.
                case "DefaultIsSelected": defaultIsSelected=(items[1].equals("1")?true:false); 
                    break;
                case "DefaultIndex": defaultIndex=items[1]; 
                    break;
                case "Items": 
                    // Splitting on "," reverses getItems, so "Red,Blue" gives [Red, Blue].
                    String[] list1=items[1].split(",");
                    optionList=new ArrayList<>();
                    for(int j=0;j<list1.length;j++) optionList.add(list1[j]);
                    break;
                }
            }
        }

    // Builds "[Key=Value;Key=Value;...]", items of a drop-down are joined with ","
    public String getRecordAsString()
        {
        String result="";
        switch(type)
            {
            case String: 
                result+="Type=String;";
                result+="Variable="+variable+";";
                result+="Question="+question+";";
                result+="DefaultValue="+defaultValue+";";
                break;
            case Integer:
                result+="Type=Integer;";
                result+="Variable="+variable+";";
                result+="Question="+question+";";
                result+="Min="+String.valueOf(min)+";";
                result+="Max="+String.valueOf(max)+";";
                // The Integer and Double branches end without a ";", so the closing bracket
                // follows the last value directly.
                result+="DefaultValue="+String.valueOf(defaultValue);
                break;
            case Double:
                result+="Type=Double;";
                result+="Variable="+variable+";";
                result+="Question="+question+";";
                result+="Min="+String.valueOf(min)+";";
                result+="Max="+String.valueOf(max)+";";
                result+="DefaultValue="+String.valueOf(defaultValue);
                break;
            case DropDown:
                result+="Type=DropDown;";
                result+="Variable="+variable+";";
                result+="Question="+question+";";
                result+="Items="+getItems()+";";
                result+="DefaultIndex="+defaultIndex;
                break;
            case CheckBox:
                result+="Type=CheckBox;";
                result+="Variable="+variable+";";
                result+="Question="+question+";";
                result+="DefaultIsSelected="+(defaultIsSelected?"1":"0");
            break;
            }
        result="["+result+"]";
        return result;
        }

    /**
     * Splits the text on ";" into key/value pieces. Unlike the list reader, a piece without
     * exactly two parts is not rejected: it keeps its first part as the key and gets an empty
     * value. For example, "Question=" gives Question = "", and "a=b=c" gives key "a" with "". An
     * empty input yields one empty key, which matches no case.
     */
    public void setRecordFromString(String s) throws Exception
        {
        String[] items1=s.split(";");
        for(int i=0;i<items1.length;i++)
            {
            String[] items=items1[i].split("=");
            if(items.length!=2) items=new String[]{items[0],""};
            items[0]=items[0].trim();
            items[1]=items[1].trim();
            switch(items[0])
                {
                case "Type": type=UserInfoType.valueOf(items[1]); 
                    break;
                case "Variable": variable=items[1]; 
                    break;
                case "Question": question=items[1]; 
                    break;
                case "Min": min=items[1]; 
                    break;
                case "Max": max=items[1]; 
                    break;
                case "DefaultValue": defaultValue=items[1]; 
                    break;
                case "DefaultIsSelected": defaultIsSelected=(items[1].equals("1")?true:false); 
                    break;
                case "DefaultIndex": defaultIndex=items[1]; 
                    break;
                case "Items": 
                    String[] list1=items[1].split(",");
                    optionList=new ArrayList<>();
                    for(int j=0;j<list1.length;j++) optionList.add(list1[j]);
                    break;
                }
            }
        }

    /**
     * Joins the options with commas and no spaces, so [Red, Blue] gives "Red,Blue" and an empty
     * list gives "". A null optionList throws.
     */
    public String getItems()
        {
        String result="";
        for(int i=0;i<optionList.size();i++) 
            {
            if(i!=0) result+=",";
            result+=optionList.get(i);
            }
        return result;
        }

    }
