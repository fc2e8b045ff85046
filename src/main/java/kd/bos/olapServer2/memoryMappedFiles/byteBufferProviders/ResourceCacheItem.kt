/*
 * Caches the header and content buffers mapped from one resource and tracks how much of the
 * content is valid. mapFileHeadBuffer maps the header once, from position 0. mapContentBuffer
 * rounds each request up to a 16 KB minimum or a 4 KB boundary, clears newly exposed bytes, and
 * returns a slice of the cached buffer when it is large enough. Otherwise it remaps the content
 * and the header. resetBeforeReuse clears data so the item can serve another use.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.common.ParallelTaskManager

/**
 * 文件被映射的资源,主要记录和缓存这个资源
 */
class ResourceCacheItem(private val _mappedFile: IMappedResource) {
    /**
     * These hold -1 until a mapping is made, so any bound computed from them before that is
     * negative.
     */
    private  var _fileLengthCache:Long=-1
    private  var _fileHeaderLengthCache:Long=-1
    /**
     * Number of content bytes already cleared or handed out; bytes beyond it get cleared before
     * they are exposed.
     */
    private var _validCapacity:Long=0

    private var fileHeadBuffer: IByteBuffer? =null
    private var contentBuffer: IByteBuffer? =null //当前的Buffer
    private var lastTranId:Long=0

    /**
     * 空间被重用的时间
     */
    var releaseTime:Long=0
        set (value){
            field=value
        }

    /**
     * 当前可用的有效长度
     */
    val validFileLength:Long
        //的有效的文件的总体长度,一般就是最大的地址
        get(){return headBufferSize+ this._validCapacity}

    val headBufferSize:Long
        get() = this.fileHeadBuffer?.capacity ?: 0

    val contentBufferSize:Long
        get() = this.contentBuffer?.capacity ?: 0

    fun resetBeforeReuse(){
        this.fileHeadBuffer?.clearData()
        this.contentBuffer?.let{
            var cap=it.capacity
            // With a 4096-byte header, at most 16384 - 4096 = 12288 content bytes are cleared and
            // kept valid.
            cap=Math.min(cap,maxOf(InitMinCapacity- this.headBufferSize,0))
            if(cap>0){
                it.clearData(0,cap)
            }
            this._validCapacity=cap
        }
    }

    fun mapFileHeadBuffer( size:Long):IByteBuffer{
        var buffer= fileHeadBuffer
        if(buffer!=null){
            // A header that is already mapped must be requested again with the same size.
            require(buffer.capacity==size)
        }else{
            buffer=createFileHeadBuffer(size)
        }
        return buffer
    }

    private fun createFileHeadBuffer(size:Long):IByteBuffer{
        val resourceBuffer = _mappedFile.map(0, size, false)
        fileHeadBuffer=resourceBuffer
        _fileHeaderLengthCache=size
        return resourceBuffer
    }

    private fun calcAlignmentSize(requiredSize:Long,headerSize:Long, defaultMaxValue:Long= IntMax): Long {
        // Example: a request of 20000 gives (20000 + 4095) & ~4095 = 24576, while anything up to
        // 16384 gives 16384.
        if(requiredSize<=InitMinCapacity){ return InitMinCapacity }
        return minOf( (requiredSize + Alignment_By_4K_Mask) and Alignment_By_4K_Mask_INV,defaultMaxValue+headerSize)
    }

    fun mapContentBuffer( position:Long,minSize:Long): IByteBuffer {
        // Example: position 4096 and minSize 1000 give 16384 total, so 12288 content bytes are
        // needed.
        val alignmentSize=calcAlignmentSize(position+minSize, position )
        val requiredContentSize=alignmentSize-position
        var _needToClean=false
        var curBuffer=this.contentBuffer
        //如果缓存中有这个内容，则进行返回
        if(curBuffer!=null){
            val requiredCapacity=requiredContentSize
            if(requiredCapacity>this._validCapacity){ _needToClean=true }

            if(_needToClean){
                //这里要做一次Clean
                val cleanSize=minOf(requiredCapacity, this._fileLengthCache-position) //记录当前最大的长度，如果超过了，则按当前最大的长度来
                // Only the gap between the old valid capacity and the new need is zeroed, bounded
                // by the cached file length.
                if(_validCapacity<cleanSize){  curBuffer.clearData(_validCapacity,cleanSize-_validCapacity) } //执行实际的清理数据操作
            }

            // A big enough cached buffer is reused through a slice, and no remap happens.
            if(curBuffer.capacity>=requiredContentSize){
                val resultBuffer=curBuffer.slice(0,requiredContentSize)
                this._validCapacity=requiredContentSize
                return resultBuffer
            }
        }

        return createContentBuffer(position,requiredContentSize)
    }

    private fun createContentBuffer(position:Long, minSize:Long):IByteBuffer{
        //否则获取新的,这个有可能已经存在的不是最大的了，需要再次创建一次
        val resultBuffer = _mappedFile.map(position, minSize, false)
        contentBuffer=resultBuffer
        this._validCapacity=minSize
        // This length comes from the sizes of the mappings made, not from the file itself.
        this._fileLengthCache= this.headBufferSize + resultBuffer.capacity //取当前开始位置和可用长度的和，这个才是比较真实的长度,如果不调用truncate,这个长度不准确及时调用过了truncate，这个也不准确
        // The header is mapped again after the content mapping, which refreshes the cached header
        // buffer.
        if(this.headBufferSize>0) createFileHeadBuffer(this.headBufferSize) //将这个的缓存进行更新
        return resultBuffer.slice(0,minSize)
    }

    fun force(){
        // An empty task is queued after the previous transaction id, and the returned id becomes
        // the next one to chain on.
        var tranId=ParallelTaskManager.put(this.lastTranId){
        }
        this.lastTranId=tranId
    }


    /**
     * 关闭和删除相关的内容
     */
    fun closeAndDelete(){
        _mappedFile.delete()
    }
    override fun toString():String {
        return "CacheByteBufferResource : $_mappedFile"
    }

    companion object {
        const val IntMax = Int.MAX_VALUE.toLong()
        const val InitMinCapacity:Long = 1024*16
        private const val Alignment_By_4K:Long= 4096 //这个文件必须是对齐的
        /**
         * The mask 4095 and its inverse round values up to a multiple of 4096.
         */
        const val Alignment_By_4K_Mask=Alignment_By_4K-1
        const val Alignment_By_4K_Mask_INV=Alignment_By_4K_Mask.inv()
    }
}
