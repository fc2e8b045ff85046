/*
 * Runtime exception that can also carry the name of the cube involved, which is null by default.
 */
package kd.bos.olapServer2.common

open class OlapRuntimeException : RuntimeException {

    val cubeName:String?;


    constructor( message:String,cubeName:String?=null,  cause:Throwable?=null):
            super( message, cause) {
        this.cubeName=cubeName;
    }

}
