#ifdef COLOR_COUNT
vColor = color[int(group + 0.5)];
#else
vColor = color;
#endif
