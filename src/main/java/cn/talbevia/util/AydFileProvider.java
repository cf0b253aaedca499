/*
 * Empty FileProvider subclass, so all URI sharing behaviour comes unchanged from FileProvider.
 */
package cn.talbevia.util;

import androidx.core.content.FileProvider;

public class AydFileProvider extends FileProvider {
}
