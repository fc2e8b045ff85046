/*
 * Loads a cube factory by class name through reflection and instantiates it. If the class is not
 * found, a not-supported exception built from a resource entry is thrown.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer.dataAdapter.ICubeFactory

object CubeFactoryCreator {

    fun create() : ICubeFactory{
        try {
            val klass = Class.forName("kd.bos.olapServer.tools.CubeFactory")
            return klass.newInstance() as ICubeFactory
        } catch (ex: ClassNotFoundException) {
            throw Res.getNotSupportedException(Res.CubeRecoveryException_7)
        }
    }

}
