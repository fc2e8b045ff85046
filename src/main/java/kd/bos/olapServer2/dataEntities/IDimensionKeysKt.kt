package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.tools.Res

/**
 * Throws, naming the dimension index, at the first negative member position found.
 */
fun IDimensionKeys.verify()
{
  for(i in 0 until this.count)
  {
      if(this[i]<0)
      {
          throw Res.getRuntimeException(Res.InputRowListException_1,i)
      }
  }
}
