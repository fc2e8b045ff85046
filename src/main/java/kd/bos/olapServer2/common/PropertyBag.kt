/*
 * Mutable string property bag whose map is shared with the ImmutablePropertyBag base. set and
 * remove try the exact key first. They then fall back to the base class's search to find an
 * existing entry stored under a different key, and replace or remove it.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

open class PropertyBag constructor (private val realMap:MutableMap<String, String> =HashMap<String,String>()):ImmutablePropertyBag(realMap) {

    companion object{
        /**
         * The name must be non-empty and contain only ASCII letters, digits or underscores. For
         * example, "cube_1" passes, while "cube-1" and "" fail.
         */
        fun isPropertyName(propertyName:String):Boolean{
            if(propertyName.isNotEmpty()){
                return propertyName.all {
                    (it>='a' && it<='z') || (it>='A' && it<='Z')|| (it>='0' && it<='9') || (it=='_')
                }
            }
            else
            {
                return false;
            }
        }
    }

    open operator  fun set(propertyName:String,value:String){
        // Updating an existing exact key skips name validation.
        if(this.realMap.containsKey(propertyName)){
            this.realMap[propertyName]=value;
            return;
        }
        this.VerifyPropertyName(propertyName);

        val find = search(propertyName);

        if(find!=null)
        {
            // The old entry is removed so the value ends up under the newly given spelling of the
            // key.
            this.realMap.remove(find.key);
        }

        this.realMap[propertyName]=value;
    }

    protected open fun VerifyPropertyName(propertyName:String):String{
        if(!isPropertyName(propertyName))
            throw Res.getIllegalArgumentException(Res.PropertyBagException_1, propertyName);
        return propertyName;
    }

    /**
     * Returns true if an entry was removed, either under the exact key or under the key that
     * search finds.
     */
    fun  remove(propertyName:String):Boolean{
        if(this.realMap.remove(propertyName)!=null){
            return true;
        }
        val find = search(propertyName);
        if(find!=null)
        {
            this.realMap.remove(find.key);
            return true;
        }
        return false;
    }

}
