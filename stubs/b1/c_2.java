// Stand-in for the renamed Universal Image Loader's disk-cache file name generator (b1.c_2): names cached
// files by the MD5 of their uri through the real Universal Image Loader 1.9.5 Md5FileNameGenerator.
package b1;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c_2 extends Md5FileNameGenerator {
}
