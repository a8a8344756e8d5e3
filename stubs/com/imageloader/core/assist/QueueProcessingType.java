// Stand-in for the renamed Universal Image Loader's QueueProcessingType (com.imageloader.core.assist):
// the task order handed on by name to the real Universal Image Loader 1.9.5.
package com.imageloader.core.assist;

public enum QueueProcessingType {
    LIFO
}
