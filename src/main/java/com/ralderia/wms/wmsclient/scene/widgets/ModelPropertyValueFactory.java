/*
 * Supplies JavaFX table cells with display text for one property of each row's bean. The
 * constructor turns the declared type name into a Class and builds a getter name: "is" plus the
 * capitalized field for type names ending in "boolean", "get" plus it otherwise. It also builds
 * date and date-time formatters from translated patterns. call invokes that getter on the row's
 * bean and turns the result into text through a chain of type checks. The getter is first looked
 * up as a MethodHandle with an exact return type; only if that fails are the bean class's own
 * no-argument methods searched.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.CounterpartyContractType;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.InventoryConfirmationStatus;
import com.ralderia.wms.common.model.ListecsPackingType;
import com.ralderia.wms.common.model.MovingStatus;
import com.ralderia.wms.common.model.OrderItemReasonProductShortage;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PlaceOccupancy;
import com.ralderia.wms.common.model.ReasonProductShortage;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouseType;
import com.ralderia.wms.common.model.RouteOperation;
import com.ralderia.wms.common.model.RouteStatus;
import com.ralderia.wms.wmsclient.config.Translation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Cell value factory that reads a bean property through its getter
 * (get/is + capitalized field name) and renders the value as display text:
 * booleans, dates and enum-like model types are translated, doubles are
 * formatted, lists show their first element.
 */
public class ModelPropertyValueFactory<T> extends PropertyValueFactory<T,String> {
    private String fieldName;
    private String capitalizedFieldName;
    /**
     * Trimmed type name as given, either a primitive keyword such as "boolean" or a fully
     * qualified class name.
     */
    private String fieldType;
    
    /**
     * Exact return type the MethodHandle lookup demands; resolved once in the constructor and
     * reused for every row.
     */
    private Class fieldTypeClass;
    /**
     * Getter name tried first by call, for example "getName" for field "name".
     */
    private String getMethodName;
    private DateTimeFormatter dateFormatter;
    private DateTimeFormatter dateTimeFormatter;

    /**
     * The field name must have at least one non-blank character, because the capitalization step
     * calls substring(0, 1) on the trimmed name and throws on an empty string.
     */
    public ModelPropertyValueFactory(String field, String type) {
        super(field);
        fieldName = field.trim();
        fieldType = type.trim();
        
        //Resolve primitive types 
        if (fieldType.equals("boolean"))
            fieldTypeClass = boolean.class;
        else if (fieldType.equals("int"))
            fieldTypeClass = int.class;
        else if (fieldType.equals("float"))
            fieldTypeClass = float.class;    
        else if (fieldType.equals("double"))
            fieldTypeClass = double.class;
        else
        try {
            // Class.forName needs a fully qualified name: "java.time.LocalDate" resolves, but
            // "String" or "long" does not and falls to the catch below.
            fieldTypeClass = Class.forName(fieldType);           
        } catch (ClassNotFoundException ex) 
        {
            // With this fallback, a getter whose real return type differs makes findVirtual throw
            // NoSuchMethodException in call, so the declared-method search is used instead.
            fieldTypeClass = String.class;
        }
        // Example: field "quantity" becomes "Quantity", giving "getQuantity", or "isQuantity" when
        // the type ends in boolean.
        capitalizedFieldName = fieldName.substring(0, 1).toUpperCase()
            + fieldName.substring(1);
        // The check uses the untrimmed type lowercased, so "boolean", "Boolean" and
        // "java.lang.Boolean" all choose the "is" prefix.
        if (type.toLowerCase().endsWith("boolean"))
        {
            getMethodName = "is"+capitalizedFieldName;
        }   
        else
            getMethodName = "get"+capitalizedFieldName;
        
        // Both patterns are fixed at construction; an invalid translated pattern makes ofPattern
        // throw IllegalArgumentException and the factory is not created.
        dateFormatter =   DateTimeFormatter.ofPattern(Translation.translate("date.format"));
        dateTimeFormatter =  DateTimeFormatter.ofPattern(Translation.translate("datetime.format"));
    }

    /**
     * Returns the field name which was specified in the constructor of this
     * factory, trimmed.
     *
     * @return The field name specified in the constructor.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * {@inheritDoc}
     */
    @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<T,String> param) {

        // The wrapper starts with a null value; branches below that never call setValue leave the
        // cell with null rather than empty text.
        ReadOnlyStringWrapper result = new ReadOnlyStringWrapper();
        T bean = param.getValue();
        Object val = null;
        // A null row value throws NullPointerException here, before any of the exception handling
        // below.
        Class cls = bean.getClass();
        
        /* First try the getter through a MethodHandle; if no getter with the
         * expected return type exists, fall back to searching the declared methods.
         */
        try
        {
            // ########################################### Метод через MethodHandles 
            try {
                // The lookup has this class's access rights, so a getter it cannot reach throws
                // IllegalAccessException, which the Throwable catch wraps and the outer catch
                // prints, leaving val null.
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // No parameters and exactly fieldTypeClass as return type: a getter returning int
                // does not match a declared type of "java.lang.Integer".
                MethodType mt = MethodType.methodType(fieldTypeClass);
                MethodHandle getMH = lookup.findVirtual(cls, getMethodName, mt);
                // Primitive results are boxed, so a boolean getter yields Boolean and a double
                // getter yields Double, and both reach the matching branches below.
                val = (Object) getMH.invoke(bean);
            }                catch (NoSuchMethodException ex) {
                // see if there is a parameterless get/is method we can call.
                // ########################################### Метод через Методы класса
                String methodName = null;
                // Only methods declared on the bean's own class are searched, not inherited ones,
                // and their order is unspecified. Only the exact get/is name of the field matches,
                // so for field "name" getName or isName is picked, never getFullName.
                Method[] methods = cls.getDeclaredMethods();
                // If no declared method matches, val stays null and the cell shows empty text. An
                // exception from m.invoke is thrown out of this catch block, past the sibling
                // Throwable catch, and goes straight to the outer catch.
                for (int i = 0; i < methods.length; i++) {
                   Method m =  methods[i];
                   if (m.getParameterTypes().length == 0)
                   {
                       methodName = m.getName();
                       if (methodName.equals("get" + capitalizedFieldName) || methodName.equals("is" + capitalizedFieldName))
                       {
                           val =  m.invoke(bean, (Object[])null);
                           break;
                       }
                   }
                }
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }   catch (Exception ex)
        {
            // Every lookup or invocation failure ends here and is only printed; call still returns
            // a wrapper, holding empty text because val is still null.
            ex.printStackTrace();
        }
        
        // The checks run in order and the first one that matches wins. Anything unmatched, such as
        // Integer, Float, String or UUID, falls through to toString at the end.
        if (val == null) {
                result.setValue("");
        }
            else if (ArrayList.class.isAssignableFrom(val.getClass()))
            {
                // Only ArrayList and its subclasses match; other List implementations reach
                // toString. An empty list leaves the value null, and a null first element makes
                // toString throw out of call.
                ArrayList arr = (ArrayList)val;
                if (arr.size() > 0)
                    result.setValue(arr.get(0).toString());
            } 
            else if (Boolean.class.isAssignableFrom(val.getClass()))
            {
                // The Boolean is unboxed and shown as the translation of key boolean.true or
                // boolean.false.
                if(((Boolean)val)==true)
                    result.setValue(Translation.translate("boolean.true"));
                else
                    result.setValue(Translation.translate("boolean.false"));
            }   
            else if (Double.class.isAssignableFrom(val.getClass()))
            {
                // Grouping and three decimals in the default locale: 1234.5 shows as "1,234.500"
                // under an English locale. Float values are not Double and show through toString.
                result.setValue(String.format("%,.3f", (Double)val));
            } 
            else if (LocalDate.class.isAssignableFrom(val.getClass()))
            {
                LocalDate ld = (LocalDate)val;
                // Uses the pattern translated from key date.format when this factory was built.
                result.setValue(ld.format(dateFormatter));
            } 
            
            else if (LocalDateTime.class.isAssignableFrom(val.getClass()))
            {
                LocalDateTime ldt = (LocalDateTime)val;
                // LocalDateTime is not a LocalDate, so it never matches the date branch above and
                // always gets the date-time pattern.
                result.setValue(ldt.format(dateTimeFormatter));
            } 
            else if (AssignmentType.class.isAssignableFrom(val.getClass()))
            {
                
                AssignmentType at = (AssignmentType)val;
                // getDisplay yields a translation key that is translated for display; a null key
                // leaves the cell value null. Each model-type branch below follows the same rule.
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
            else if (PickListItemType.class.isAssignableFrom(val.getClass()))
            {
                
                PickListItemType at = (PickListItemType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
            else if (PickListItemStatus.class.isAssignableFrom(val.getClass()))
            {
                
                PickListItemStatus at = (PickListItemStatus)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
            else if (PlaceOccupancy.class.isAssignableFrom(val.getClass()))
            {
                
                PlaceOccupancy at = (PlaceOccupancy)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
            else if (RegionType.class.isAssignableFrom(val.getClass()))
            {
                
                RegionType at = (RegionType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
            else if (ListecsPackingType.class.isAssignableFrom(val.getClass()))
            {
                
                ListecsPackingType at = (ListecsPackingType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
            else if (CounterpartyContractType.class.isAssignableFrom(val.getClass()))
            {
                
                CounterpartyContractType at = (CounterpartyContractType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
            else if (ReasonProductShortage.class.isAssignableFrom(val.getClass()))
            {
                
                ReasonProductShortage at = (ReasonProductShortage)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }  
            else if (OrderItemReasonProductShortage.class.isAssignableFrom(val.getClass()))
            {
                
                OrderItemReasonProductShortage at = (OrderItemReasonProductShortage)val;
                // The key comes from the nested ReasonProductShortage, so a null nested value
                // throws NullPointerException out of call.
                String sval = at.getReasonProductShortage().getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
            
             else if (InventoryConfirmationStatus.class.isAssignableFrom(val.getClass()))
            {
                
                InventoryConfirmationStatus at = (InventoryConfirmationStatus)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
             else if (ActiveType.class.isAssignableFrom(val.getClass()))
            {
                
                ActiveType at = (ActiveType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }  
             else if (CorrectionType.class.isAssignableFrom(val.getClass()))
            {
                
                CorrectionType at = (CorrectionType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }            
             else if (CorrectionStatus.class.isAssignableFrom(val.getClass()))
            {
                
                CorrectionStatus at = (CorrectionStatus)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
              else if (RouteOperation.class.isAssignableFrom(val.getClass()))
            {
                
                RouteOperation at = (RouteOperation)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            } 
               else if (RouteStatus.class.isAssignableFrom(val.getClass()))
            {
                
                RouteStatus at = (RouteStatus)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
               else if (DocOrderOperation.class.isAssignableFrom(val.getClass()))
            {
                
                DocOrderOperation at = (DocOrderOperation)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }   
  
             else if (MovingStatus.class.isAssignableFrom(val.getClass()))
            {
                
                MovingStatus at = (MovingStatus)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }            
             else if (RetailWarehouseType.class.isAssignableFrom(val.getClass()))
            {
                
                RetailWarehouseType at = (RetailWarehouseType)val;
                String sval = at.getDisplay();
                if (sval != null)
                    result.setValue(Translation.translate(sval));
                else
                    result.setValue(null);
            }      
            else
                result.setValue(val.toString());
        // The wrapper is not bound to the bean, so later changes to the property show only after
        // the table calls the factory again.
        return result;
    }
}
