// Stand-in for the Facebook SDK: the response of a graph request (it carries no data).
package com.facebook;

public class GraphResponse {
}
